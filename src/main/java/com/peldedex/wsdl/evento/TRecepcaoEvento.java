/*
 * Sends an NF-e event message. The caller's XML is wrapped in nfeDadosMsg inside a SOAP 1.2 body
 * with an empty header, posted through transmitir, and the first response Body node comes back as
 * text.
 */
package com.peldedex.wsdl.evento;

import com.peldedex.wsdl.AbstractWebServiceClient;

import java.io.IOException;

import javax.xml.soap.SOAPException;

public class TRecepcaoEvento extends AbstractWebServiceClient {
	
	/**
	 * @param url
	 *            - Passa a url a qual sera conectada para comunicacao
	 * 
	 * */
	public TRecepcaoEvento(String url) {
		
		// 6000 ms for both the connect and the read timeout.
		super(url, 6000);
		
		setSoapAction("http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4/nfeRecepcaoEventoNF");
	}

	/**
	 * 
	 * @param dadosMsg
	 *            XML com o conteúdo enviado ao serviço do WebService.
	 * 
	 * 
	 * 
	 * */
	public String nfeRecepcaoEvento(String dadosMsg) throws IOException, SOAPException {

		String texto =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

		texto = texto + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";

		// The header carries no content; only dadosMsg changes between calls.
		texto = texto + "<soap12:Header>";

		texto = texto + "</soap12:Header>";

		texto = texto + "<soap12:Body>";

		texto = texto + "<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4\">";
			
            // Appended raw, so the fragment must be well-formed XML without its own declaration.
            texto = texto + dadosMsg;
            
		texto = texto + "</nfeDadosMsg>";
		
		texto = texto + "</soap12:Body>";
		
		texto = texto + "</soap12:Envelope>";

		return transmitir(texto);
	}
}
