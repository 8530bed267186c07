/*
 * Base for one certificate entry of a loaded key store, holding the store, the alias and the
 * certificate. Subclasses supply the store type and a description.
 */
package com.peldedex.jsign.keystore;

import com.peldedex.jsign.model.KeyStoreType;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * One key entry (alias and its certificate) of a loaded key store.
 */
public abstract class KeyStoreHelper {

	private final KeyStore keyStore;
	private final String alias;
	private final X509Certificate certificate;

	protected KeyStoreHelper(KeyStore keyStore, String alias, X509Certificate certificate) {
		this.keyStore = keyStore;
		this.alias = alias;
		this.certificate = certificate;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Protected so that subclasses can build their description from it.
	 */
	protected String getAlias() {
		return alias;
	}

	public abstract KeyStoreType getType();

	public abstract String getDescription();
}
