/*
 * Holds a certificate description filled directly by constructors, from a Properties set, or from
 * an XML Document whose tags are looked up anywhere in the tree. The Document path goes through
 * analisarXMLDocumento and getValorTag. getValorTag returns null for a missing tag and throws
 * PeldedexRespostaInesperadaException when a tag repeats. All fields are wrapper or String types,
 * so anything not set stays null. senha, slot and label can be changed afterwards through setters.
 */
package com.peldedex.dfe.model.peldedex;

import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.jsign.util.StringUtils;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CertificadoXml {

	private Boolean hardwareDevice;
	private String providerName;
	private Boolean requerSenha;
	/**
	 * Set only by the Properties constructor (to false) or from a non-empty mensagem tag; the
	 * shorter constructors leave it null.
	 */
	private Boolean erro;
	private String senha;
	private Long slot;
	private String lib;
	private String label;

	
	public CertificadoXml(){
	}
	
	public CertificadoXml(Boolean requerSenha, String providerName, Boolean hardwareDevice){
		this.requerSenha = requerSenha;
		this.providerName= providerName;
		this.hardwareDevice=hardwareDevice;
	}
	
	public CertificadoXml(String lib, Long slot, Boolean requerSenha, String providerName, Boolean hardwareDevice){
		this.lib = lib;
		this.slot = slot;
		this.requerSenha = requerSenha;
		this.providerName= providerName;
		this.hardwareDevice=hardwareDevice;
	}
	
	public CertificadoXml(Document doc) throws SAXException, PeldedexRespostaInesperadaException{
		analisarXMLDocumento(doc);
	}
	
	/**
	 * Keys are read with exact case, including the lowercase label key. A missing or empty
	 * HardwareDevice or Protected key leaves the field null rather than false. A Slot value that
	 * is not a decimal number, for example Slot=abc, makes new Long throw NumberFormatException.
	 */
	public CertificadoXml(Properties info) {
		this.erro = false;
		String hardware = info.getProperty("HardwareDevice");
		if(hardware != null && !hardware.isEmpty()) this.hardwareDevice = Boolean.parseBoolean(hardware);
		this.providerName= info.getProperty("ProviderName");
		String protegido = info.getProperty("Protected");
		if(protegido != null && !protegido.isEmpty()) this.requerSenha = Boolean.parseBoolean(protegido);
		this.senha = info.getProperty("Senha");
		this.lib = info.getProperty("Lib");
		if(info.getProperty("Slot")!=null) this.slot = new Long(info.getProperty("Slot"));
		if(info.getProperty("label")!=null) this.label = info.getProperty("label");
	}

	private void analisarXMLDocumento(Document doc) throws SAXException, PeldedexRespostaInesperadaException {
		String mensagem = getValorTag(doc, "mensagem");
		// True only when the text is exactly ERRO; any other non-empty text, such as OK, sets
		// false.
		if(mensagem != null && !mensagem.isEmpty()) this.erro = "ERRO".equals(mensagem);
		String hardware = getValorTag(doc, "HardwareDevice");
		if(hardware != null && !hardware.isEmpty()) this.hardwareDevice = Boolean.parseBoolean(hardware);
		this.providerName= getValorTag(doc, "ProviderName");
		String protegido = getValorTag(doc, "Protected");
		if(protegido != null && !protegido.isEmpty()) this.requerSenha = Boolean.parseBoolean(protegido);
		// The label tag is looked up twice, and an empty label leaves the field null.
		if(!StringUtils.isNullOrEmpty(getValorTag(doc, "label"))) this.label = getValorTag(doc, "label");
	}
	
	public Boolean getHardwareDevice() {
		return this.hardwareDevice;
	}

	public String getProviderName() {
		return this.providerName;
	}
	
	public Boolean getRequerSenha(){
		return this.requerSenha;
	}
	
	public Boolean getErro() {
		return this.erro;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}
	
	public Long getSlot() {
		return slot;
	}

	public void setSlot(Long slot) {
		this.slot = slot;
	}

	public String getLib() {
		return lib;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Searches the whole document by tag name, so a same-named tag nested at any depth also
	 * counts. Zero matches give null, one gives its text content, and two or more throw.
	 */
	private String getValorTag(Document doc, String tagName) throws PeldedexRespostaInesperadaException{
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
}
