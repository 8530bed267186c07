/*
 * Moves user.home to a temp folder for the whole class and tests PeldedexConnection against two
 * servers: the one reached through StandIns.get, and a local HTTP server whose reply body the test
 * sets. The first test confirms an installation only with a hash from a normal installation link.
 * The second checks that an error reply becomes a PeldedexXml with its code and message, that the
 * truststore it carries is saved, and that a plain success reply gives null.
 */
package com.peldedex.dfe.model.peldedex;

import static com.peldedex.dfe.StandIns.certificado;
import static com.peldedex.dfe.StandIns.get;
import static com.peldedex.dfe.StandIns.work;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.dfe.app.PeldedexApp;
import com.peldedex.dfe.defaults.Constantes;
import com.peldedex.dfe.model.TruststoreManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeldedexConnectionTest {

    @TempDir
    static Path home;
    static String userHome;

    @BeforeAll
    static void pastaDoUsuario() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restaurar() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void instalacaoConfirmadaSoComHashEmitidoPeloServidor() throws Exception {
        // Two installation links, one normal and one with invalido=1, each parsed for its hash.
        Map<String, Object> emitido = PeldedexApp.analisarParametros(get("/pagina/instalacao?usuario=maria&empresa=Empresa%20Um"));
        Map<String, Object> naoEmitido = PeldedexApp.analisarParametros(get("/pagina/instalacao?usuario=maria&invalido=1"));
        // The base URL for later calls is taken from the link's urlBase parameter.
        Constantes.ENDERECO_APP = (String) emitido.get("urlBase");

        PeldedexXml resposta = PeldedexConnection.confirmarInstalacao("maria", "Empresa Um", (String) emitido.get("hash"));
        assertEquals(0, resposta.getCodigoDeErro());
        // The server's state page shows the installation recorded exactly once.
        assertTrue(get("/estado").contains("instalacao hash=" + emitido.get("hash") + " usuario=maria empresa=Empresa Um confirmada=1x"));
        // The hash from the invalid link gets no confirmation, and the call returns null.
        assertNull(PeldedexConnection.confirmarInstalacao("maria", null, (String) naoEmitido.get("hash")));
    }

    @Test
    void respostaComErroOuInesperadaEOTruststoreGravadoDeQualquerResposta() throws Exception {
        // A one-element array lets the handler lambda see each new body the test sets between
        // requests.
        String[] corpo = new String[1];
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            byte[] b = corpo[0].getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, b.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(b);
            }
        });
        servidor.start();
        Constantes.ENDERECO_APP = "http://127.0.0.1:" + servidor.getAddress().getPort();
        try {
            String ca = new String(Files.readAllBytes(Paths.get(work("ca.pem"))), StandardCharsets.UTF_8);
            X509Certificate a1 = certificado("empresa um ltda:11222333000181").getConteudo(); // issued by the same CA
            // a1 is appended as a second PEM block, so the truststore in the reply holds two
            // certificates.
            ca += "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(a1.getEncoded()) + "\n-----END CERTIFICATE-----\n";
            // The truststore travels base64-encoded inside the error reply, next to code 3 and its
            // message.
            corpo[0] = "<resposta><erro>3</erro><mensagem>Transação 1 já finalizada</mensagem><truststore>"
                    + PeldedexSecurity.base64Encode(ca) + "</truststore></resposta>";
            PeldedexXml resposta = PeldedexConnection.iniciarSolicitacao("1", "empresa", "2030-01-01");
            assertEquals(3, resposta.getCodigoDeErro());
            assertEquals("Transação 1 já finalizada", resposta.getMensagem());
            // The same error body is still served for every path, and atualizarTruststore returns
            // false, yet the truststore file read next was written from the reply above.
            assertFalse(PeldedexConnection.atualizarTruststore());

            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Paths.get(TruststoreManager.getNomeDoArquivoDeTruststore()))) {
                truststore.load(in, "peldedex".toCharArray());
            }
            // Exactly two entries, the CA and a1, both looked up below.
            assertEquals(2, truststore.size());
            assertNotNull(truststore.getCertificateAlias(a1));
            assertNotNull(truststore.getCertificateAlias(
                    CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(Paths.get(work("ca.pem"))))));

            // A reply with code 0 and nothing else makes iniciarSolicitacao return null.
            corpo[0] = "<resposta><erro>0</erro></resposta>";
            assertNull(PeldedexConnection.iniciarSolicitacao("1", "empresa", "2030-01-01"));
        } finally {
            servidor.stop(0);
        }
    }
}
