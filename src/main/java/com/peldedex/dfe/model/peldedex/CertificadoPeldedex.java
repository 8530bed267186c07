/*
 * Bean for one available certificate: its display name, alias, validity period, CNPJ, responsible
 * person, the X509 certificate and its private key. XmlDocument reads getConteudo for KeyInfo and
 * getPrivateKey to sign, and PinDialog shows getEmitidoPara. Every field is null until it is set.
 */
package com.peldedex.dfe.model.peldedex;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificado digital disponível para a comunicação
 */
public class CertificadoPeldedex {

    private String emitidoPara;
    /**
     * A null key here makes DOMSignContext throw when XmlDocument.assinar signs.
     */
    private PrivateKey privateKey;
    private String alias;
    private Date validoDe;
    private Date validoAte;
    private String cnpj;
    private String responsavel;
    private X509Certificate conteudo;

    public String getEmitidoPara() {
        return emitidoPara;
    }

    public void setEmitidoPara(String emitidoPara) {
        this.emitidoPara = emitidoPara;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Date getValidoDe() {
        return validoDe;
    }

    public void setValidoDe(Date validoDe) {
        this.validoDe = validoDe;
    }

    public Date getValidoAte() {
        return validoAte;
    }

    public void setValidoAte(Date validoAte) {
        this.validoAte = validoAte;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getResponsavel() {
        return responsavel;
    }

    public void setResponsavel(String responsavel) {
        this.responsavel = responsavel;
    }

    public X509Certificate getConteudo() {
        return conteudo;
    }

    public void setConteudo(X509Certificate conteudo) {
        this.conteudo = conteudo;
    }

    @Override
    public String toString() {
        // Lists only the descriptive fields; the private key and the certificate are left out of
        // the text.
        return "CertificadoPeldedex{alias=" + alias + ", emitidoPara=" + emitidoPara + ", cnpj=" + cnpj
                + ", responsavel=" + responsavel + ", validoDe=" + validoDe + ", validoAte=" + validoAte + "}";
    }
}
