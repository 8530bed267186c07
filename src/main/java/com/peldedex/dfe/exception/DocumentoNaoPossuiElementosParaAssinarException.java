/*
 * Checked exception with no message or state; only its type informs the caller.
 */
package com.peldedex.dfe.exception;

public class DocumentoNaoPossuiElementosParaAssinarException extends Exception {
}
