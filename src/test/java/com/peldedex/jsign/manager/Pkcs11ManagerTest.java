/*
 * Checks three things about a PKCS#11 driver added through Pkcs11Manager: a fresh
 * Configuration.load() returns it, the tokens that ConfigurationManager lists include its path,
 * and after deletePkcs11Driver it is gone from what is loaded.
 */
package com.peldedex.jsign.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.jsign.model.Configuration;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs11ManagerTest {

    @Test
    void driverAdicionadoEExcluidoFicaGravadoEntreExecucoes(@TempDir Path pasta) throws Exception {
        String userHome = System.getProperty("user.home");
        // Points user.home at the temporary folder, where the test expects Configuration to read
        // and write, and the finally block puts the old value back so later tests see the real
        // home.
        System.setProperty("user.home", pasta.toString());
        try {
            File driver = new File("/usr/lib/softhsm/libsofthsm2.so");
            Manager manager = new Manager();
            manager.getPkcs11Manager().addPkcs11Driver(Configuration.load(), driver);

            // A second load stands for the program's next run, so the assertions check what was
            // written rather than the manager's in-memory state.
            Configuration proximaExecucao = Configuration.load();
            assertEquals(Collections.singletonList(driver), proximaExecucao.getPkcs11Drivers());
            assertTrue(manager.getConfigurationManager().getTokensDriversInstalledOnSystem(proximaExecucao).stream()
                    .anyMatch(token -> token.getDescription().equals(driver.getPath())));

            manager.getPkcs11Manager().deletePkcs11Driver(proximaExecucao, driver);
            assertTrue(Configuration.load().getPkcs11Drivers().isEmpty());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
