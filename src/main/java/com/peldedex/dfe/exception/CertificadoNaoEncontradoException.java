/*
 * Checked exception with a no-argument constructor and one that takes a detail message.
 */
package com.peldedex.dfe.exception;

public class CertificadoNaoEncontradoException extends Exception {
    public CertificadoNaoEncontradoException() {
    }

    public CertificadoNaoEncontradoException(String message) {
        super(message);
    }
}
