package com.peldedex.jsign.manager;

import com.peldedex.dfe.certificado.IaikPkcs11Wrapper;
import com.peldedex.dfe.certificado.keystore.SmartCardConfigFactory;
import com.peldedex.dfe.certificado.keystore.TokenConfigFactory;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.jsign.exceptions.LoginCancelledException;
import com.peldedex.jsign.keystore.KeyStoreHelper;
import com.peldedex.jsign.keystore.PKCS11KeyStoreHelper;
import com.peldedex.jsign.model.Configuration;
import com.peldedex.jsign.model.PKCS11AvailableProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * PKCS#11 libraries: the driver files of the configuration, their slots and the key stores of
 * their tokens.
 */
public class Pkcs11Manager {

	Pkcs11Manager() {
	}

	/**
	 * Adds the driver file to the configuration and saves it. A file already listed is not added
	 * again.
	 */
	public void addPkcs11Driver(Configuration configuration, File pkcs11Driver) throws IOException {
		File driver = pkcs11Driver.getAbsoluteFile();

		if (!configuration.getPkcs11Drivers().contains(driver)) {
			configuration.getPkcs11Drivers().add(driver);
			configuration.save();
			PeldedexLogger.instance().log(Level.INFO, "Driver PKCS11 adicionado: " + driver);
		}
	}

	/**
	 * Removes the driver file from the configuration and saves it.
	 */
	public void deletePkcs11Driver(Configuration configuration, File pkcs11Driver) throws IOException {
		if (configuration.getPkcs11Drivers().remove(pkcs11Driver.getAbsoluteFile())) {
			configuration.save();
			PeldedexLogger.instance().log(Level.INFO, "Driver PKCS11 removido: " + pkcs11Driver.getAbsolutePath());
		}
	}

	/**
	 * The PKCS#11 libraries that exist on this system, without repetition: the configured library,
	 * the drivers of the configuration, then the known SmartCard and Token libraries.
	 */
	List<String> getLibraries(Configuration configuration) {
		Set<String> candidates = new LinkedHashSet<>();

		if (configuration.getPkcs11Library() != null) {
			candidates.add(configuration.getPkcs11Library());
		}
		for (File driver : configuration.getPkcs11Drivers()) {
			candidates.add(driver.getAbsolutePath());
		}
		candidates.addAll(SmartCardConfigFactory.getLibsPath());
		candidates.addAll(TokenConfigFactory.getLibsPath());

		List<String> libraries = new ArrayList<>();
		for (String library : candidates) {
			if (new File(library).isFile()) {
				libraries.add(library);
			}
		}
		return libraries;
	}

	/**
	 * One provider per slot with a labelled token, for each library. A library that fails is logged
	 * and skipped.
	 */
	List<PKCS11AvailableProvider> getAvailableProviders(Configuration configuration) {
		List<PKCS11AvailableProvider> availableProviders = new ArrayList<>();

		for (String library : getLibraries(configuration)) {
			try {
				for (IaikPkcs11Wrapper.SlotDataInfo slot : new IaikPkcs11Wrapper(library).obterSlots()) {
					// A token with a blank label is an uninitialized one (SoftHSM2 always shows one).
					if (slot.getLabel() != null && !slot.getLabel().trim().isEmpty()) {
						availableProviders.add(new PKCS11AvailableProvider(library, slot.getSlotID(), slot.getLabel()));
					}
				}
			} catch (Exception e) {
				PeldedexLogger.instance().log(Level.WARNING, "Não foi possível obter os slots da biblioteca PKCS11 " + library + ". " + e.getMessage());
			}
		}

		return availableProviders;
	}

	/**
	 * Asks the token PIN, opens the token's key store through a SunPKCS11 provider configured for
	 * the library and slot, and returns one helper per key entry with an X.509 certificate.
	 */
	List<KeyStoreHelper> getKeyStoresHelpers(PKCS11AvailableProvider availableProvider) throws LoginCancelledException, GeneralSecurityException, IOException {
		char[] senha = askPin(availableProvider);

		Provider provider = getProvider(availableProvider.getLibrary(), availableProvider.getSlot());
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		try {
			keyStore.load(null, senha);
		} catch (IOException e) {
			if (isLoginException(e)) {
				throw new IOException("Senha do token inválida.", e);
			}
			throw e;
		}

		List<KeyStoreHelper> keyStoresHelpers = new ArrayList<>();
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate certificate = keyStore.getCertificate(alias);

			if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate) {
				keyStoresHelpers.add(new PKCS11KeyStoreHelper(keyStore, alias, (X509Certificate) certificate,
						availableProvider.getLibrary(), availableProvider.getSlot(), senha));
			}
		}

		PeldedexLogger.instance().log(Level.FINE, "Certificados encontrados no token " + availableProvider.getDescription() + ": " + keyStoresHelpers.size());
		return keyStoresHelpers;
	}

	/**
	 * Modal prompt for the token PIN.
	 */
	private char[] askPin(PKCS11AvailableProvider availableProvider) throws LoginCancelledException {
		final JPasswordField pfSenha = new JPasswordField(20);
		JOptionPane pane = new JOptionPane(new Object[] {"Informe o PIN do token " + availableProvider.getTokenLabel().trim() + ":", pfSenha},
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;

			@Override
			public void selectInitialValue() {
				// The PIN field gets the focus instead of the OK button.
				pfSenha.requestFocusInWindow();
			}
		};
		JDialog dialog = pane.createDialog(null, "PIN do Token");
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();

		Object value = pane.getValue();
		if (!(value instanceof Integer) || (Integer) value != JOptionPane.OK_OPTION) {
			PeldedexLogger.instance().log(Level.INFO, "Informação do PIN do token cancelada.");
			throw new LoginCancelledException();
		}

		return pfSenha.getPassword();
	}

	/**
	 * A SunPKCS11 provider configured by SmartCardConfigFactory for the library and slot.
	 */
	private Provider getProvider(String library, Long slot) throws IOException, KeyStoreException {
		Provider sunPkcs11 = Security.getProvider("SunPKCS11");
		if (sunPkcs11 == null) {
			throw new KeyStoreException("Provider SunPKCS11 não disponível.");
		}

		String config;
		try (InputStream in = SmartCardConfigFactory.configuration(library, slot)) {
			config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}

		try {
			return sunPkcs11.configure("--" + config);
		} catch (RuntimeException e) {
			throw new KeyStoreException("Não foi possível configurar o provider PKCS11 da biblioteca " + library + ". " + e.getMessage(), e);
		}
	}

	private static boolean isLoginException(Throwable e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof LoginException) {
				return true;
			}
		}
		return false;
	}
}
