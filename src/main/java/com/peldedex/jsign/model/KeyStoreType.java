/*
 * Lists the keystore kinds a provider can report: MSCAPI, PKCS11 and PKCS12.
 */
package com.peldedex.jsign.model;

public enum KeyStoreType {

	MSCAPI,
	PKCS11,
	PKCS12
}
