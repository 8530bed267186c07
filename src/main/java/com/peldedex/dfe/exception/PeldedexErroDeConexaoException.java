/*
 * Checked exception that carries either a message or a cause, and in the second case the
 * HttpURLConnection that was in use. A handler can inspect that connection afterwards.
 * getConnection returns null when one of the other constructors was used.
 */
package com.peldedex.dfe.exception;

import java.net.HttpURLConnection;

public class PeldedexErroDeConexaoException extends Exception {

    private HttpURLConnection connection;

    public PeldedexErroDeConexaoException() {
    }

    public PeldedexErroDeConexaoException(String message) {
        super(message);
    }

    public PeldedexErroDeConexaoException(Throwable e, HttpURLConnection connection) {
        super(e);
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return this.connection;
    }
}
