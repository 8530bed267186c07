package com.peldedex.dfe.certificado.keystore;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fábrica de configurações.
 */
public class SmartCardConfigFactory {

    /**
     * Cria a configuração para o modelo SmartCard com o caminho da biblioteca PKCS11 fornecido e
     * configuração mínima necessária para seu funcionamento correto com o SunPKCS11.
     *
     * @param lib      o caminho da biblioteca PKCS11
     * @param slot      o slot
     * 
     * @return input stream
     */
    public static InputStream configuration(final String lib, final Long slot) throws UnsupportedEncodingException {
        // "SmartCard" is passed to ConfigFactory.defaultConfig as the configuration name. lib and
        // slot pass through unchanged, and slot may be null.
        return ConfigFactory.defaultConfig("SmartCard", lib, slot);
    }

    /**
     * @return todas as bibliotecas do SmartCard de acordo com o sistema operacional
     */
    public static List<String> getLibsPath() {
        // Mac is checked before Unix, so a Mac never gets the LINUX list. Any system that is
        // neither Mac nor Unix falls back to the Windows list.
        if (ConfigFactory.isMac()) {
            return SmartCardLibs.MAC.getLibs();
        } else if (ConfigFactory.isUnix()) {
            return SmartCardLibs.LINUX.getLibs();
        } else {
            return SmartCardLibs.WINDOWS.getLibs();
        }
    }

    /**
     * Maps a Windows CSP name to its PKCS#11 DLL, ignoring case. Returns null for a null or
     * unknown name. The map is rebuilt on every call.
     */
    public static String getLibProvider(String provider) {
        Map<String, String> providers = new HashMap<String, String>();
        providers.put("Datakey RSA CSP".toLowerCase(), "c:/windows/system32/dkck201.dll");
        providers.put("eToken Base Cryptographic Provider".toLowerCase(), "c:/windows/system32/eTPKCS11.dll");
        providers.put("SafeSign Standard Cryptographic Service Provider".toLowerCase(), "c:/windows/system32/aetpkss1.dll");
        providers.put("Charismathics Smart Security Interface CSP".toLowerCase(), "c:/windows/system32/cmP11.dll");
        providers.put("Oberthur Card Systems Cryptographic Provider".toLowerCase(), "c:/windows/system32/OcsCryptoki.dll");
        providers.put("Athena ASECard Crypto CSP".toLowerCase(), "c:/windows/system32/asepkcs.dll");

        if (provider != null && providers.containsKey(provider.toLowerCase())) {
            return providers.get(provider.toLowerCase());
        }

        return null;
    }
}
