/*
 * Calls the NF-e distribution service. It builds a SOAP 1.2 envelope whose nfeCabecMsg header
 * carries the state code and a fixed data version, wraps the caller's XML in nfeDadosMsg, and
 * sends it through the inherited transmitir.
 */
package com.peldedex.wsdl.dfe;

import com.peldedex.wsdl.AbstractWebServiceClient;

import java.io.IOException;

import javax.xml.soap.SOAPException;

public class TNFeDistribuicaoDFe extends AbstractWebServiceClient {
	
	/**
	 * @param url
	 *            - Passa a url a qual sera conectada para comunicacao
	 * 
	 * */
	public TNFeDistribuicaoDFe(String url) {
		
		// 6000 ms for both the connect and the read timeout.
		super(url, 6000);
		
		// Set in the constructor so it is in place before transmitir copies it into the header.
		setSoapAction("http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe/nfeDistDFeInteresse");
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
	public String nfeDistDFeInteresse(String uf, String dadosMsg) throws IOException, SOAPException {

		String texto =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		
		texto = texto + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
		
		texto = texto + "<soap12:Header>";
		
		texto = texto + "<nfeCabecMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe\">";
		
        // uf is inserted as is; for example, "35" gives <cUF>35</cUF>.
        texto = texto + "<cUF>" + uf +"</cUF>";
        
        texto = texto + "<versaoDados>1.00</versaoDados>";
		
		texto = texto + "</nfeCabecMsg>";
		
		texto = texto + "</soap12:Header>";
		
		texto = texto + "<soap12:Body>";
		
		texto = texto + "<nfeDistDFeInteresse xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe\">";

		texto = texto + "<nfeDadosMsg>";
			
            // dadosMsg is appended raw, so it must be well-formed XML without its own declaration.
            texto = texto + dadosMsg;
            
		texto = texto + "</nfeDadosMsg>";
		
		texto = texto + "</nfeDistDFeInteresse>";
		
		texto = texto + "</soap12:Body>";
		
		texto = texto + "</soap12:Envelope>";
     
		return transmitir(texto);
	}
}
