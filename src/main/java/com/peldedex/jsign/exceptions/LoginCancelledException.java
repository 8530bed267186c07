/*
 * Checked exception type that carries no message or state of its own.
 */
package com.peldedex.jsign.exceptions;

public class LoginCancelledException extends Exception {
    private static final long serialVersionUID = 1L;
}
