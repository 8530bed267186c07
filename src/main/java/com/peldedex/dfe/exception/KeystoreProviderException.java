/*
 * Subtype of CertificadoException built from a message and a causing exception, both passed to the
 * parent constructor.
 */
package com.peldedex.dfe.exception;

public class KeystoreProviderException extends CertificadoException {
	
	private static final long serialVersionUID = -4243169254563983027L;
	
	public KeystoreProviderException(String message, Exception e) {
		super(message, e);
	}
	
}
