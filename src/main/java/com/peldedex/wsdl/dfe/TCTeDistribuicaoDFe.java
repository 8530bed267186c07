package com.peldedex.wsdl.dfe;

import com.peldedex.wsdl.AbstractWebServiceClient;

import java.io.IOException;

import javax.xml.soap.SOAPException;

public class TCTeDistribuicaoDFe extends AbstractWebServiceClient {
	
	/**
	 * @param url
	 *            - Passa a url a qual sera conectada para comunicacao
	 * 
	 * */
	public TCTeDistribuicaoDFe(String url) {
		
		// 6000 ms, six seconds, for both connect and read.
		super(url, 6000);
		
		setSoapAction("http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe/cteDistDFeInteresse");
	}

	/**
	 * @param uf
	 *            o código que identifica o estado (cUF)
	 * 
	 * @param dadosMsg
	 *            XML com o conteúdo enviado ao serviço do WebService.
	 * 
	 * 
	 * 
	 * 
	 * */
	public String cteDistDFeInteresse(String uf, String dadosMsg) throws IOException, SOAPException {

		// The envelope is built by plain concatenation, so dadosMsg must already be a well-formed
		// XML fragment; it is not escaped.
		String texto =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		
		texto = texto + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
		
		// The CTe request sends an empty SOAP header.
		texto = texto + "<soap12:Header />";
		
		texto = texto + "<soap12:Body>";
		
		// The operation element carries the CTeDistribuicaoDFe namespace that matches the
		// SOAPAction set in the constructor.
		texto = texto + "<cteDistDFeInteresse xmlns=\"http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe\">";

		texto = texto + "<cteDadosMsg>";
			
            texto = texto + dadosMsg;
            
		texto = texto + "</cteDadosMsg>";
		
		texto = texto + "</cteDistDFeInteresse>";
		
		texto = texto + "</soap12:Body>";
		
		texto = texto + "</soap12:Envelope>";
     
		return transmitir(texto);
	}
}
