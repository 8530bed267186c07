package com.peldedex.dfe.certificado.keystore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Monta o texto de configuração do provider SunPKCS11.
 */
public class ConfigFactory {

    /**
     * @param name nome da configuração
     * @param lib caminho da biblioteca PKCS11
     * @param slot o slot, ignorado quando nulo
     * @return input stream com a configuração
     */
    public static InputStream defaultConfig(String name, String lib, Long slot) throws UnsupportedEncodingException {
        StringBuilder config = new StringBuilder();
        config.append("name = ").append(name).append("\n");
        config.append("library = ").append(lib).append("\n");
        if (slot != null) {
            config.append("slot = ").append(slot).append("\n");
        }
        return new ByteArrayInputStream(config.toString().getBytes("UTF-8"));
    }

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    public static boolean isUnix() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("nix") || os.contains("nux") || os.contains("aix");
    }
}
