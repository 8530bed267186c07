package com.peldedex.jsign.util;

/**
 * Base of the polling agents the dialogs run in their own thread. The subclass' run loops until
 * isStop() reports true, which happens once stop() was called (usually when the dialog closes).
 */
public abstract class CertificateFinder implements Runnable {

	private volatile boolean stop = false;

	public void stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}
}
