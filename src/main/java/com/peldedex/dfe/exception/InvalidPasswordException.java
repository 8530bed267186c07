/*
 * Subtype of CertificadoException that hands its message to the parent constructor.
 */
package com.peldedex.dfe.exception;

public class InvalidPasswordException extends CertificadoException {
    private static final long serialVersionUID = 3998815305868538884L;

    public InvalidPasswordException(String msg) {
        super(msg);
    }
}
