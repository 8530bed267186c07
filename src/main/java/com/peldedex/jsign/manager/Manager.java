/*
 * Creates one Pkcs11Manager and gives that same instance to the ConfigurationManager, so both
 * getters expose managers that share it.
 */
package com.peldedex.jsign.manager;

/**
 * Entry point to the managers of the library.
 */
public class Manager {

	private final Pkcs11Manager pkcs11Manager = new Pkcs11Manager();
	private final ConfigurationManager configurationManager = new ConfigurationManager(pkcs11Manager);

	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public Pkcs11Manager getPkcs11Manager() {
		return pkcs11Manager;
	}
}
