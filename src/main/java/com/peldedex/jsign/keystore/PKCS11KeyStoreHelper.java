package com.peldedex.jsign.keystore;

import com.peldedex.jsign.model.KeyStoreType;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * A key entry of a PKCS#11 token, with the library, slot and PIN its key store was opened with.
 */
public class PKCS11KeyStoreHelper extends KeyStoreHelper {

	private final String library;
	private final Long slot;
	private final char[] senha;

	public PKCS11KeyStoreHelper(KeyStore keyStore, String alias, X509Certificate certificate, String library, Long slot, char[] senha) {
		super(keyStore, alias, certificate);
		this.library = library;
		this.slot = slot;
		this.senha = senha;
	}

	public String getLibrary() {
		return library;
	}

	public Long getSlot() {
		return slot;
	}

	public char[] getSenha() {
		return senha;
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.PKCS11;
	}

	@Override
	public String getDescription() {
		return getAlias();
	}
}
