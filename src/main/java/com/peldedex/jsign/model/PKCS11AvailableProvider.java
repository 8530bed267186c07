/*
 * Holds the library path, slot id and token label of one PKCS#11 slot, and reports the PKCS11 type
 * that chooses how its key store is opened.
 */
package com.peldedex.jsign.model;

/**
 * One slot with a token of one PKCS#11 library.
 */
public class PKCS11AvailableProvider extends AvailableProvider {

	private final String library;
	private final Long slot;
	private final String tokenLabel;

	public PKCS11AvailableProvider(String library, Long slot, String tokenLabel) {
		this.library = library;
		this.slot = slot;
		this.tokenLabel = tokenLabel;
	}

	public String getLibrary() {
		return library;
	}

	public Long getSlot() {
		return slot;
	}

	public String getTokenLabel() {
		return tokenLabel;
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.PKCS11;
	}

	@Override
	public String getDescription() {
		// Trims the label because PKCS#11 token labels are padded with blanks.
		return tokenLabel.trim() + " (slot " + slot + ", " + library + ")";
	}
}
