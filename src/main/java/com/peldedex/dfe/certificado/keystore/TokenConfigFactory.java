package com.peldedex.dfe.certificado.keystore;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Fábrica de configurações.
 */
public class TokenConfigFactory {

    /**
     * Cria a configuração para o modelo Token com o caminho da biblioteca PKCS11 fornecido e
     * configuração mínima necessária para seu funcionamento correto com o SunPKCS11.
     *
     * @param lib      o caminho da biblioteca PKCS11
     * @param slot   o slot
     * 
     * @return input stream
     */
    public static InputStream configuration(final String lib, final Long slot) throws UnsupportedEncodingException {
        // Same as the SmartCard configuration except for the name "eToken". lib and slot pass
        // through unchanged.
        return ConfigFactory.defaultConfig("eToken", lib, slot);
    }

    /**
     * @return todas as bibliotecas do Token de acordo com o sistema operacional
     */
    public static List<String> getLibsPath() {
        // Same order as SmartCardConfigFactory.getLibsPath: Mac first, then Unix, with Windows as
        // the fallback for anything else.
        if (ConfigFactory.isMac()) {
            return TokenLibs.MAC.getLibs();
        } else if (ConfigFactory.isUnix()) {
            return TokenLibs.LINUX.getLibs();
        } else {
            return TokenLibs.WINDOWS.getLibs();
        }
    }

}
