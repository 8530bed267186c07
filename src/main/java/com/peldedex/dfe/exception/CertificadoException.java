/*
 * Checked exception for certificate failures, carrying a message and, optionally, the cause behind
 * it.
 */
package com.peldedex.dfe.exception;

public class CertificadoException extends Exception {

    private static final long serialVersionUID = 3385218375367478651L;

    public CertificadoException(String message) {
        super(message);
    }

    public CertificadoException(String message, Throwable cause) {
        super(message, cause);
    }
}
