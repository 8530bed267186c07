/*
 * Mutable record of one update file: where it goes, where it comes from, its hash and how many
 * download attempts have been counted.
 */
package com.peldedex.dfe.model;

/**
 * Arquivo da lista de atualização: destino no diretório da aplicação, endereço e checksum
 */
public class ArquivoParaDownload {

    private String dest;
    private String url;
    private String hash;
    /**
     * Starts at zero and only grows through incTentativas_download; nothing here resets it.
     */
    private int tentativas_download = 0;

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void incTentativas_download() {
        tentativas_download++;
    }

    public int getTentativas_download() {
        return tentativas_download;
    }
}
