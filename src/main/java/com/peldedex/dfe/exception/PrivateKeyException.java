/*
 * Subtype of CertificadoException that wraps a GeneralSecurityException as its cause, under a
 * fixed message about loading the private key.
 */
package com.peldedex.dfe.exception;

import java.security.GeneralSecurityException;

public class PrivateKeyException extends CertificadoException {
    private static final long serialVersionUID = -4243169254563983027L;

    public PrivateKeyException(GeneralSecurityException e) {
        super("Não foi possível carregar a chave privada do certificado", e);
    }
}
