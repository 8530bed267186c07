package com.peldedex.jsign.manager;

import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.jsign.keystore.MSCAPIKeyStoreHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

/**
 * Access to the Windows certificate store.
 */
public class MSCAPIManager {

	/**
	 * A new instance of the Windows "Windows-MY" store, loaded, so it reflects the store as it is
	 * now.
	 */
	public static KeyStore getNewKeyStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		keyStore.load(null, null);
		return keyStore;
	}

	/**
	 * One helper per key entry of the store that has an X.509 certificate.
	 */
	static List<MSCAPIKeyStoreHelper> getKeyStoresHelpers() throws GeneralSecurityException, IOException {
		List<MSCAPIKeyStoreHelper> keyStoresHelpers = new ArrayList<>();
		KeyStore keyStore = getNewKeyStore();

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate certificate = keyStore.getCertificate(alias);

			if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate) {
				keyStoresHelpers.add(new MSCAPIKeyStoreHelper(keyStore, alias, (X509Certificate) certificate));
			}
		}

		PeldedexLogger.instance().log(Level.FINE, "Certificados encontrados no repositório do Windows: " + keyStoresHelpers.size());
		return keyStoresHelpers;
	}
}
