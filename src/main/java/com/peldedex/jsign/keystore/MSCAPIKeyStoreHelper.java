/*
 * An entry of the Windows certificate store. Its type is always MSCAPI, and its description is the
 * entry's alias.
 */
package com.peldedex.jsign.keystore;

import com.peldedex.jsign.model.KeyStoreType;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * A key entry of the Windows certificate store.
 */
public class MSCAPIKeyStoreHelper extends KeyStoreHelper {

	public MSCAPIKeyStoreHelper(KeyStore keyStore, String alias, X509Certificate certificate) {
		super(keyStore, alias, certificate);
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.MSCAPI;
	}

	@Override
	public String getDescription() {
		return getAlias();
	}
}
