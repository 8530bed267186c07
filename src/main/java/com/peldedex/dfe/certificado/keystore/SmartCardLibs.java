/*
 * Maps each operating system to a fixed list of PKCS#11 smart card library paths.
 * SmartCardConfigFactory.getLibsPath picks the constant for the running system, and the connection
 * code tries its paths in list order.
 */
package com.peldedex.dfe.certificado.keystore;

import java.util.Arrays;
import java.util.List;

/**
 * Enum com as bibliotecas do SmartCard separadas por sistema operacional.
 */
public enum SmartCardLibs {
    WINDOWS(Arrays.asList(
            "c:/windows/system32/aetpkss1.dll",
            "c:/windows/system32/cmP11.dll",
            "c:/windows/system32/OcsCryptoki.dll",
            "c:/windows/system32/dkck201.dll"
    )),
    MAC(Arrays.asList(
            "/usr/local/lib/libaetpkss.dylib",
            "/usr/local/lib/libcmP11.dylib"
    )),
    LINUX(Arrays.asList(
            "/usr/lib/libaetpkss.so",
            "/usr/lib/libcmP11.so"
    ));

    SmartCardLibs(List<String> libs) {
        this.libs = libs;
    }

    private List<String> libs;

    /**
     * Returns the same Arrays.asList list every time. Add or remove throws
     * UnsupportedOperationException, and a set call would change the list for all callers.
     */
    public List<String> getLibs() {
        return libs;
    }
}
