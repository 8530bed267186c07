/*
 * Loads and saves the PKCS#11 library path, slot and driver list as a properties file in the
 * configuration folder. load builds a new instance from the file. Callers then change it through
 * the setters or the live driver list, and save rewrites the whole file from the current fields.
 */
package com.peldedex.jsign.model;

import com.peldedex.dfe.util.PathUtils;
import com.peldedex.dfe.util.PeldedexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The certificate configuration: the PKCS#11 library and slot last chosen and the PKCS#11 driver
 * files the user added. Kept in jsign.properties in the configuration folder.
 */
public class Configuration {

	private static final String ARQUIVO = "jsign.properties";
	private static final String PKCS11_LIBRARY = "pkcs11.library";
	private static final String PKCS11_SLOT = "pkcs11.slot";
	/**
	 * Prefix of the numbered keys: drivers are stored as pkcs11.driver.0, pkcs11.driver.1 and so
	 * on, in list order.
	 */
	private static final String PKCS11_DRIVER = "pkcs11.driver.";

	private String pkcs11Library;
	private Long pkcs11Slot;
	private final List<File> pkcs11Drivers = new ArrayList<>();

	/**
	 * Reads the configuration file. A missing file gives an empty configuration.
	 */
	public static Configuration load() throws IOException {
		Configuration configuration = new Configuration();
		File file = getFile();

		if (file.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}

			configuration.pkcs11Library = properties.getProperty(PKCS11_LIBRARY);
			String slot = properties.getProperty(PKCS11_SLOT);
			// A blank slot value leaves pkcs11Slot null. A non-numeric one is logged and also
			// leaves it null, so load does not fail on it.
			if (slot != null && !slot.trim().isEmpty()) {
				try {
					configuration.pkcs11Slot = Long.valueOf(slot.trim());
				} catch (NumberFormatException e) {
					PeldedexLogger.instance().log(Level.WARNING, "Slot PKCS11 inválido na configuração: " + slot);
				}
			}

			// Reads consecutive indexes from 0 and stops at the first missing one: with keys .0,
			// .1 and .3, only two drivers are loaded.
			for (int i = 0; properties.getProperty(PKCS11_DRIVER + i) != null; i++) {
				configuration.pkcs11Drivers.add(new File(properties.getProperty(PKCS11_DRIVER + i)));
			}
		}

		PeldedexLogger.instance().log(Level.FINE, "Configuração de certificado carregada de " + file.getAbsolutePath());
		return configuration;
	}

	/**
	 * Fills a new Properties from the fields, so a key whose field is null is left out of the
	 * file. Drivers are renumbered from 0 and written as absolute paths.
	 */
	public void save() throws IOException {
		Properties properties = new Properties();
		if (pkcs11Library != null) {
			properties.setProperty(PKCS11_LIBRARY, pkcs11Library);
		}
		if (pkcs11Slot != null) {
			properties.setProperty(PKCS11_SLOT, pkcs11Slot.toString());
		}
		for (int i = 0; i < pkcs11Drivers.size(); i++) {
			properties.setProperty(PKCS11_DRIVER + i, pkcs11Drivers.get(i).getAbsolutePath());
		}

		File file = getFile();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Configuração de certificado");
		}
		PeldedexLogger.instance().log(Level.FINE, "Configuração de certificado salva em " + file.getAbsolutePath());
	}

	private static File getFile() {
		return new File(PathUtils.getDiretorioDeConfiguracao(), ARQUIVO);
	}

	public String getPkcs11Library() {
		return pkcs11Library;
	}

	public void setPkcs11Library(String pkcs11Library) {
		this.pkcs11Library = pkcs11Library;
	}

	public Long getPkcs11Slot() {
		return pkcs11Slot;
	}

	public void setPkcs11Slot(Long pkcs11Slot) {
		this.pkcs11Slot = pkcs11Slot;
	}

	/**
	 * The list itself: the PKCS#11 manager adds and removes drivers through it.
	 */
	public List<File> getPkcs11Drivers() {
		return pkcs11Drivers;
	}
}
