package com.peldedex.jsign.manager;

import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.jsign.exceptions.LoginCancelledException;
import com.peldedex.jsign.keystore.KeyStoreHelper;
import com.peldedex.jsign.keystore.MSCAPIKeyStoreHelper;
import com.peldedex.jsign.model.AvailableProvider;
import com.peldedex.jsign.model.Configuration;
import com.peldedex.jsign.model.MSCAPIAvailableProvider;
import com.peldedex.jsign.model.PKCS11AvailableProvider;
import com.peldedex.jsign.model.Token;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Lists what can be configured: the providers (Windows store and PKCS#11 slots), the certificates
 * of each one and the token drivers installed.
 */
public class ConfigurationManager {

	private final Pkcs11Manager pkcs11Manager;

	ConfigurationManager(Pkcs11Manager pkcs11Manager) {
		this.pkcs11Manager = pkcs11Manager;
	}

	/**
	 * The Windows store, when its provider is installed, then one provider per PKCS#11 slot with a
	 * token.
	 */
	public List<AvailableProvider> getAvailableProviders(Configuration configuration) {
		List<AvailableProvider> availableProviders = new ArrayList<>();

		if (Security.getProvider("SunMSCAPI") != null) {
			availableProviders.add(new MSCAPIAvailableProvider());
		}
		availableProviders.addAll(pkcs11Manager.getAvailableProviders(configuration));

		return availableProviders;
	}

	/**
	 * The certificates with a key of the provider. For a PKCS#11 slot the token PIN is asked
	 * first.
	 */
	public List<KeyStoreHelper> getKeyStoresHelpersAvailable(AvailableProvider availableProvider) throws LoginCancelledException, GeneralSecurityException, IOException {
		switch (availableProvider.getType()) {
		case MSCAPI:
			return new ArrayList<KeyStoreHelper>(MSCAPIManager.getKeyStoresHelpers());
		case PKCS11:
			return pkcs11Manager.getKeyStoresHelpers((PKCS11AvailableProvider) availableProvider);
		default:
			throw new GeneralSecurityException("Tipo de provider não suportado: " + availableProvider.getType());
		}
	}

	/**
	 * The certificates with a key of the Windows store; empty when the store cannot be read. The
	 * dialogs poll it every second, so a failure is only logged at FINE.
	 */
	public List<MSCAPIKeyStoreHelper> getKeyStoresHelpersAvailableOnMsCapi() {
		try {
			return MSCAPIManager.getKeyStoresHelpers();
		} catch (Exception e) {
			PeldedexLogger.instance().log(Level.FINE, "Não foi possível ler o repositório de certificados do Windows. " + e.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * One token per known PKCS#11 driver library present on this system.
	 */
	public List<Token> getTokensDriversInstalledOnSystem(Configuration configuration) {
		List<Token> tokens = new ArrayList<>();

		for (String library : pkcs11Manager.getLibraries(configuration)) {
			File file = new File(library);
			tokens.add(new Token(file.getName(), file.getAbsolutePath()));
		}

		return tokens;
	}
}
