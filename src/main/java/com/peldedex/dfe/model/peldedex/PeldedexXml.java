/*
 * Parses a Peldedex reply Document into fields in one pass at construction, with getValorTag
 * reading single tags from the stored document. Parsing has side effects: a non-empty truststore
 * tag is decoded and saved through TruststoreManager. A non-empty xml tag is decoded and parsed
 * into a second Document. Missing tags leave codigoErro at 0, esperar and the string fields null,
 * and the two flags false.
 */
package com.peldedex.dfe.model.peldedex;

import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.dfe.model.TruststoreManager;
import com.peldedex.dfe.model.XmlDocument;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PeldedexXml{

	private int codigoErro;
	private String mensagem;
	private String truststore;
	private Boolean finalizado;
	private String transacao;
	private String servico;
	private String aliasCertificado;
	private String uf;
	/**
	 * The decoded document carried base64-encoded inside the xml tag, as opposed to doc, which
	 * holds the full reply.
	 */
	private Document xml;
	private Document doc;
	private Boolean forcaFechar;
	private Long esperar;
	
	
	public PeldedexXml(){
		
	}

	public PeldedexXml(Document doc) throws PeldedexRespostaInesperadaException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, ParserConfigurationException, SAXException {
		analisarXMLDocumento(doc);
	}

	private void analisarXMLDocumento(Document doc) throws PeldedexRespostaInesperadaException,
			KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, ParserConfigurationException, SAXException {
		// Must be set first, because getValorTag reads this field.
		this.doc=doc;
		String codigoErro = getValorTag("erro");
		if(codigoErro!=null && !codigoErro.isEmpty()) {
			this.codigoErro = Integer.parseInt(codigoErro);
		}
		this.mensagem = getValorTag("mensagem");
		String truString = getValorTag("truststore");
		if(truString!=null && !truString.isEmpty()) {
			this.truststore = PeldedexSecurity.base64Decode(truString);
			TruststoreManager.salvarTruststore(this.truststore);
		}
		// Boolean.parseBoolean returns false for null and for any text other than true (ignoring
		// case), so a missing finalizado tag reads as false.
		this.finalizado = Boolean.parseBoolean(getValorTag("finalizado"));
		this.transacao = getValorTag("transacao");
		this.servico = getValorTag("servico");
		this.aliasCertificado = getValorTag("alias");
		this.uf = getValorTag("uf");
		// The tag read is forcarFechar, while the field and its getter are named forcaFechar.
		this.forcaFechar = Boolean.parseBoolean(getValorTag("forcarFechar"));
		String strEsperar = getValorTag("esperar");
		if(strEsperar!=null && !strEsperar.isEmpty()){
			this.esperar = Long.parseLong(strEsperar);
		}
		String xmlString = getValorTag("xml");
		if(xmlString!=null && !xmlString.isEmpty()) {
			String xmlDecoded= PeldedexSecurity.base64Decode(xmlString);
			this.xml = XmlDocument.parse(xmlDecoded);
		}
	}

	/**
	 * Looks through the whole reply, so a tag name repeated at any depth throws
	 * PeldedexRespostaInesperadaException. One match gives its text content, and none gives null.
	 */
	private String getValorTag(String tagName) throws PeldedexRespostaInesperadaException {
		NodeList nodeList = doc.getElementsByTagName(tagName);
		if(nodeList.getLength()==0){
			return null;
		}
		else if(nodeList.getLength()==1){
			return nodeList.item(0).getTextContent();
		}
		else{
			throw new PeldedexRespostaInesperadaException("Xml contem mais de um elemento com a tagName "+tagName);
		}
	}

	public int getCodigoDeErro() {
		return codigoErro;
	}

	public String getMensagem() {
		return mensagem;
	}

	public String getTruststore() {
		return truststore;
	}

	public Boolean isFinalizado() {
		return finalizado;
	}

	public Boolean forcaFechar(){
		return forcaFechar;
	}
	
	public String getTransacao() {
		return transacao;
	}

	public String getServico() {
		return servico;
	}

	public String getAliasCertificado() {
		return aliasCertificado;
	}

	public String getUf() {
		return uf;
	}

	public Document getXml() {
		return xml;
	}

	public Document getDoc() {
		return doc;
	}

	public Long getEsperar(){
		return this.esperar;
	}

	public void setEsperar(Long esperar){
		this.esperar=esperar;
	}
}
