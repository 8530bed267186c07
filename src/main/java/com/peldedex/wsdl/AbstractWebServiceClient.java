/*
 * Sends a SOAP 1.2 request over one HTTP POST connection and returns the first node of the
 * response Body as XML text. The constructor opens and configures the connection. Subclasses set
 * the SOAPAction, build an envelope string and pass it to transmitir, which sets the headers,
 * writes the body, reads the reply, parses it and serializes it with toString. Header values must
 * be set before transmitir runs, because they are applied just before the output stream is opened.
 */
package com.peldedex.wsdl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class AbstractWebServiceClient {

	/**
	 * Created once in the constructor and then used by transmitir.
	 */
	HttpURLConnection connection = null;
	
	/**
	 * variavel que procura valor para o header do SOAPAction
	 * 
	 * */
	
	private String soapAction;
	
	  /**
	 * variavel que procura valor para o header do Content-Type
	 * 
	 * */
    private String contentType = "application/soap+xml; charset=utf-8";
	
	/**
	 * 
	 * @param url
	 *            - Passa a url a qual sera conectada para comunicacao
	 * @param timeout
	 *            - timeout de espera para conexao
	 * 
	 * 
	 * 
	 * */
	protected AbstractWebServiceClient(String url, int timeout) {
		
		URLConnection uc = null;
		
		try{

           // openConnection does not contact the server yet; the request is made only when
           // transmitir asks for the streams.
           uc = new URL(url).openConnection();

        }  catch(MalformedURLException e){
           throw new RuntimeException("URL inválida ao executar serviço", e);

        } catch(IOException e){
			throw new RuntimeException("Erro de envio de dados ao executar serviço", e);
		}
		
		// The URL must use http or https, or this cast throws ClassCastException.
		connection = (HttpURLConnection) uc;

        // Timeout is in milliseconds and applies to both connecting and reading; subclasses pass
        // 6000, so each wait is 6 seconds.
        connection.setConnectTimeout(timeout);

        connection.setReadTimeout(timeout);
		
		connection.setDoOutput(true);
		
		connection.setDoInput(true);
        
        try{
			// ProtocolException is wrapped in an unchecked exception, so the constructor declares
			// no checked exceptions.
			connection.setRequestMethod("POST");
		}catch(ProtocolException e){
			throw new RuntimeException("Erro ao transmitir dados: Url: " + url ,e);
		} 
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
		
	/**
	 * @param xmlEnvio
	 *            envelope soap opterato para ser enviado
	 * 
	 * 
	 * */
 protected String transmitir(String xmlEnvio) throws IOException, SOAPException {
		
		// Request properties can only be set before the connection is made, so they come before
		// getOutputStream.
		connection.setRequestProperty("SOAPAction", soapAction);
		
		connection.setRequestProperty("Content-Type", contentType);
		
        Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
        
        writer.write(xmlEnvio);
        
        writer.flush();

        // Closing ends the request body; getInputStream then reads the reply and throws
        // IOException for HTTP error statuses.
        writer.close();
        
        InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
        
        BufferedReader bufferedReader  = new BufferedReader(reader);

        StringBuilder strRetorno = new StringBuilder();
        
        String xmlRetorno = "";
        
        // readLine strips line terminators, so lines are joined with no separator.
        while ((xmlRetorno = bufferedReader.readLine()) != null) {
	        
        	strRetorno.append(xmlRetorno);
	        
        }
        
        // The reply must be a SOAP 1.2 envelope, matching the default Content-Type.
        MessageFactory mf = MessageFactory.newInstance("SOAP 1.2 Protocol");
        
        SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(strRetorno.toString().getBytes(StandardCharsets.UTF_8)));
	    
	    // Only the first child of the Body is kept; any later siblings are dropped.
	    Node resposta = smsg.getSOAPBody().getFirstChild();
	    
        return toString(resposta);
}

 /**
  * Serializa o Node em texto XML
  * 
  * @param doc
  *            Node a ser convertido em texto
  */
 public static String toString(Node doc) {
  ByteArrayOutputStream content = new ByteArrayOutputStream();
  TransformerFactory tf = TransformerFactory.newInstance();
  try {
   Transformer trans = tf.newTransformer();
   
   trans.transform(new DOMSource(doc), new StreamResult(content));
   
  } catch (TransformerException ex) {
   // If serialization fails, the Node's own toString is returned instead of XML.
   return doc.toString();
   
  }
  // The bytes are decoded as UTF-8.
  return content.toString(StandardCharsets.UTF_8);
 }
}
