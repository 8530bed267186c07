/*
 * Checked exception that only carries a detail message supplied by the caller.
 */
package com.peldedex.dfe.exception;

public class PeldedexErroNaRespostaException extends Exception {

    public PeldedexErroNaRespostaException(String message) {
        super(message);
    }
}
