/*
 * Checked exception carrying an optional detail message and no other fields besides its serial
 * version.
 */
package com.peldedex.dfe.exception;

public class ConnectA3Exception extends Exception {

	private static final long serialVersionUID = -5447239717059656293L;

	public ConnectA3Exception(){
		super();
	}

	public ConnectA3Exception(String message) {
		super(message);
	}
}
