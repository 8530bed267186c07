/*
 * Checked exception whose sole content is the caller's detail message.
 */
package com.peldedex.dfe.exception;

public class TimeoutNaRespostaDaSefazException extends Exception {

    public TimeoutNaRespostaDaSefazException(String message) {
        super(message);
    }
}
