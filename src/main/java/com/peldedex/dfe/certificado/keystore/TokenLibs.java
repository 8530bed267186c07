/*
 * Maps each operating system to a fixed list of PKCS#11 token library paths.
 * TokenConfigFactory.getLibsPath returns the constant for the running system, and the token search
 * tries the paths in list order, stopping at the first one that yields a KeyStore.
 */
package com.peldedex.dfe.certificado.keystore;

import java.util.Arrays;
import java.util.List;

/**
 * Enum com as bibliotecas do Token separadas por sistema operacional.
 */
public enum TokenLibs {
    WINDOWS(Arrays.asList(
            "c:/windows/system32/eTPKCS11.dll",
            "c:/windows/system32/asepkcs.dll",
            "c:/windows/system32/eps2003csp11.dll"
    )),
    MAC(Arrays.asList(
            "/usr/local/lib/libeTPkcs11.dylib",
            "/usr/lib/libASEP11.dylib",
            "/usr/lib/libcastle.1.0.0.dylib"
    )),
    LINUX(Arrays.asList(
            "/usr/lib/libeTPkcs11.so",
            "/usr/local/lib/libASEP11.so",
            "/usr/local/lib/libcastle.so.1.0.0.so"
    ));

    TokenLibs(List<String> libs) {
        this.libs = libs;
    }

    private List<String> libs;

    /**
     * Returns the shared fixed-size list from Arrays.asList, so add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> getLibs() {
        return libs;
    }
}
