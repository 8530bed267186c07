/*
 * Starts the SEFAZ and Peldedex server classes from the stubs folder inside this JVM, at most
 * once. Gives tests the Peldedex server's address, page fetches, one transaction's lines from its
 * state page, and certificates read from a PKCS#12 file in stubs/work. get and transacao go
 * through peldedex(), so whichever is called first starts the servers.
 */
package com.peldedex.dfe;

import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The Peldedex and SEFAZ stand-ins of stubs/ (stubs/target/classes, certificates of stubs/work),
 * started once in this JVM on free ports of 127.0.0.1, and the certificates of the Windows store stand-in.
 */
public final class StandIns {

    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs.
     */
    public static final Path STUBS = Paths.get("stubs").toAbsolutePath();
    private static String peldedex;

    /** Address of the Peldedex stand-in, whose service URLs point at the SEFAZ stand-in. */
    public static synchronized String peldedex() throws Exception {
        if (peldedex == null) {
            int sefaz = portaLivre(), porta = portaLivre();
            iniciar("stubs.sefaz.SefazServer", "--porta", "" + sefaz, "--p12", work("sefaz.p12"), "--senha", "peldedex",
                    "--ca", work("ca.pem"), "--dados", STUBS.resolve("data/sefaz").toString(), "--pagina", "2");
            iniciar("stubs.peldedex.PeldedexServer", "--porta", "" + porta, "--sefaz", "https://127.0.0.1:" + sefaz,
                    "--dados", STUBS.resolve("data/peldedex").toString(), "--ca", work("ca.pem"), "--espera", "0");
            peldedex = "http://127.0.0.1:" + porta;
        }
        return peldedex;
    }

    public static String get(String caminho) throws Exception {
        try (InputStream in = new URL(peldedex() + caminho).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the state page shows of one transaction: its line and the lines under it. */
    public static String transacao(String id) throws Exception {
        String estado = get("/estado");
        // Finds the line that starts with "transacao <id> " and moves the end past each following
        // line indented by four spaces. For example, "transacao 7 a\n    b\nx" gives "transacao 7
        // a\n    b". An id that is not found gives an empty string.
        int inicio = estado.indexOf("transacao " + id + " ");
        int fim = estado.indexOf("\n", inicio);
        while (fim >= 0 && estado.startsWith("    ", fim + 1)) {
            fim = estado.indexOf("\n", fim + 1);
        }
        return inicio < 0 ? "" : estado.substring(inicio, fim < 0 ? estado.length() : fim);
    }

    public static CertificadoPeldedex certificado(String alias) throws Exception {
        KeyStore loja = KeyStore.getInstance("PKCS12");
        // Reads the alias's certificate and key from windows-my.p12 using the same password as the
        // file. An unknown alias gives an object with null content and key.
        try (InputStream in = Files.newInputStream(Paths.get(work("windows-my.p12")))) {
            loja.load(in, "peldedex".toCharArray());
        }
        CertificadoPeldedex certificado = new CertificadoPeldedex();
        certificado.setAlias(alias);
        certificado.setConteudo((X509Certificate) loja.getCertificate(alias));
        certificado.setPrivateKey((PrivateKey) loja.getKey(alias, "peldedex".toCharArray()));
        return certificado;
    }

    public static String work(String arquivo) {
        return STUBS.resolve("work").resolve(arquivo).toString();
    }

    /**
     * Calls the class's static main by reflection in this thread, so each server lives in this
     * JVM.
     */
    private static void iniciar(String classe, String... args) throws Exception {
        Class.forName(classe).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static int portaLivre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
