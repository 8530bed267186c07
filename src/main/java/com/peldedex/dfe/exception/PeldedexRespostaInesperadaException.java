/*
 * Checked exception whose no-argument constructor supplies a fixed default message; the other
 * constructor takes the caller's message.
 */
package com.peldedex.dfe.exception;

public class PeldedexRespostaInesperadaException extends Exception {
    public PeldedexRespostaInesperadaException() {
        super("Resposta inesperada obtida do servidor.");
    }

    public PeldedexRespostaInesperadaException(String message) {
        super(message);
    }
}
