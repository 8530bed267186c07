/*
 * Checked exception holding only a caller-supplied detail message.
 */
package com.peldedex.dfe.exception;

public class RespostaDaSefazNullException extends Exception {
	public RespostaDaSefazNullException(String message) {
		super(message);
	}
}
