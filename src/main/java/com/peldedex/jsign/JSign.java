package com.peldedex.jsign;

import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.jsign.gui.DlgCertificateNotFound;
import com.peldedex.jsign.gui.DlgConfiguration;
import com.peldedex.jsign.gui.DlgConfigurationWindows;
import com.peldedex.jsign.keystore.KeyStoreHelper;
import com.peldedex.jsign.keystore.MSCAPIKeyStoreHelper;
import com.peldedex.jsign.keystore.PKCS11KeyStoreHelper;
import com.peldedex.jsign.manager.Manager;
import com.peldedex.jsign.model.Configuration;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

/**
 * Certificate configuration: holds the Configuration and the managers, and runs the configuration
 * dialogs, keeping the certificate chosen in them.
 */
public class JSign {

	private final Configuration configuration;
	private final Manager manager;
	private KeyStoreHelper keyStoreHelper;

	public JSign() throws IOException {
		configuration = Configuration.load();
		manager = new Manager();
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Manager getManager() {
		return manager;
	}

	/**
	 * Opens DlgConfiguration. On OK the chosen certificate is kept and returned; for a PKCS#11 one,
	 * its library and slot are saved in the configuration. Null when cancelled.
	 */
	public KeyStoreHelper showDlgConfiguration() throws IOException {
		DlgConfiguration dialog = new DlgConfiguration(null, true, this);
		dialog.start();

		if (dialog.getReturnStatus() != DlgConfiguration.RET_OK) {
			PeldedexLogger.instance().log(Level.INFO, "Configuração de certificado cancelada.");
			return null;
		}

		keyStoreHelper = dialog.getKeyStoreHelper();

		if (keyStoreHelper instanceof PKCS11KeyStoreHelper) {
			PKCS11KeyStoreHelper pkcs11 = (PKCS11KeyStoreHelper) keyStoreHelper;
			configuration.setPkcs11Library(pkcs11.getLibrary());
			configuration.setPkcs11Slot(pkcs11.getSlot());
			configuration.save();
		}

		PeldedexLogger.instance().log(Level.INFO, "Certificado configurado: " + keyStoreHelper.getType() + " " + keyStoreHelper.getDescription());
		return keyStoreHelper;
	}

	/**
	 * The certificate configuration of the tray menu: DlgConfigurationWindows when the Windows
	 * store has certificates, otherwise DlgCertificateNotFound until one appears; both lead to
	 * DlgConfiguration through "Configuração Avançada".
	 */
	public void initKeyStore() throws IOException {
		List<MSCAPIKeyStoreHelper> keyStoresHelpers = manager.getConfigurationManager().getKeyStoresHelpersAvailableOnMsCapi();

		if (keyStoresHelpers.isEmpty()) {
			DlgCertificateNotFound dlgCertificateNotFound = new DlgCertificateNotFound(null, true, this);
			dlgCertificateNotFound.start();

			switch (dlgCertificateNotFound.getReturnStatus()) {
			case DlgCertificateNotFound.RET_CERTIFICATE_FOUND:
				keyStoresHelpers = manager.getConfigurationManager().getKeyStoresHelpersAvailableOnMsCapi();
				break;
			case DlgCertificateNotFound.RET_OPEN_DLG_CONFIGURATION:
				showDlgConfiguration();
				return;
			default:
				return;
			}
		}

		DlgConfigurationWindows dlgConfigurationWindows = new DlgConfigurationWindows(null, true, this);
		dlgConfigurationWindows.start(keyStoresHelpers);

		switch (dlgConfigurationWindows.getReturnStatus()) {
		case DlgConfigurationWindows.RET_FINISH:
			keyStoreHelper = dlgConfigurationWindows.getKeyStoreHelper();
			PeldedexLogger.instance().log(Level.INFO, "Certificado configurado: " + keyStoreHelper.getType() + " " + keyStoreHelper.getDescription());
			break;
		case DlgConfigurationWindows.RET_OPEN_DLG_CONFIGURATION:
			showDlgConfiguration();
			break;
		default:
			break;
		}
	}
}
