/*
 * Checked exception holding only the detail message passed to its constructor.
 */
package com.peldedex.dfe.exception;

public class RepositorioDeCertificadoIndisponivel extends Exception {

    public RepositorioDeCertificadoIndisponivel(String msg) {
        super(msg);
    }
}
