/*
 * Runs PeldedexApp as a separate headless JVM for each link, with user.home set to a temporary
 * folder, and checks the result on the Peldedex server's state page and in files under that home.
 * Links come from the server's consulta page. Transaction ids are read back from each link with
 * analisarParametros. aguardar polls the state page until the expected text shows up.
 */
package com.peldedex.dfe.app;

import static com.peldedex.dfe.StandIns.STUBS;
import static com.peldedex.dfe.StandIns.get;
import static com.peldedex.dfe.StandIns.peldedex;
import static com.peldedex.dfe.StandIns.transacao;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.dfe.model.peldedex.PeldedexSecurity;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MCC run as the peldedex: protocol runs it, one process at a time (it holds port 56893), on
 * links of the Peldedex stand-in; the result read in the stand-in's state page and in user.home.
 * Headless: a run that reaches an error dialog is ended by the test once the error is reported.
 */
class TransacaoTest {

    static final String K1 = "35240644555666000199550010000001011007998193";

    @TempDir
    Path pasta;

    @Test
    void consultaDaPaginaEmCadaServicoBuscaOTruststoreESalvaAEmpresa() throws Exception {
        Path home = pasta.resolve("home");
        // Each case gives the service, with any extra parameters appended, followed by two texts
        // that must both appear in that transaction's lines. All runs share one home, so the
        // truststore and saved company checked at the end come from these runs.
        String[][] casos = {
            {"nfeDistDFeInteresse", "situacao=finalizada (SEFAZ 138) documentos=5", "passo 3 SEFAZ 138"},
            {"cteDistDFeInteresse", "situacao=finalizada (SEFAZ 138) documentos=3", "cteProc"},
            {"nfeDownloadNF&chave=" + K1, "situacao=finalizada (SEFAZ 138) documentos=1", "nfeProc " + K1},
            {"nfeRecepcaoEvento_ciencia&chave=" + K1, "situacao=finalizada (SEFAZ 128)", "chave " + K1 + ": 135 Evento registrado"}};
        for (String[] caso : casos) {
            String id = executarAteOFim(home, link("11222333000181", caso[0]));
            assertTrue(transacao(id).contains(caso[1]) && transacao(id).contains(caso[2]), transacao(id));
        }
        assertTrue(Files.size(home.resolve("Peldedex/MCC/security/truststore.sec")) > 0);
        assertTrue(Files.readString(home.resolve("Peldedex/MCC/consulta/empresas.bin")).contains("11222333000181=demo"));
    }

    @Test
    void segundaChamadaPassaOLinkParaAPrimeiraQueEsperaESaiRemovendoOBloqueio() throws Exception {
        // The first run must still be alive after its transaction is finalized and must hold
        // comunicando.lock, as the asserts below check.
        String primeiro = link("11222333000181", "cteDistDFeInteresse&tempoDeEspera=1");
        String segundo = link("44555666000199", "nfeDistDFeInteresse");
        Process espera = mcc(pasta.resolve("home"), primeiro);
        aguardar(transacaoId(primeiro), "situacao=finalizada");
        assertTrue(Files.exists(pasta.resolve("comunicando.lock")));

        new Socket(InetAddress.getLoopbackAddress(), 56893).close(); // a connection that sends nothing
        Files.createFile(pasta.resolve("processando.lock")); // updater running: a link without urlBase gets through
        // substring(9) drops the 9-character "peldedex:" prefix. The query is decoded, its
        // "&urlBase=..." pair is removed, and the result is encoded again under the same prefix.
        segundo = "peldedex:" + PeldedexSecurity.base64Encode(PeldedexSecurity.base64Decode(segundo.substring(9)).replaceAll("&urlBase=[^&]*", ""));
        Process segunda = mcc(pasta.resolve("home2"), segundo);
        // The second run must exit with 0 within 60 seconds. Its link must still reach finalizada
        // with 3 documents while the first run stays alive.
        assertTrue(segunda.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, segunda.exitValue());
        aguardar(transacaoId(segundo), "situacao=finalizada (SEFAZ 138) documentos=3");
        assertTrue(espera.isAlive());

        assertTrue(espera.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, espera.exitValue());
        assertFalse(Files.exists(pasta.resolve("comunicando.lock")));
    }

    @Test
    void inicializacaoConsultaCadaEmpresaSalvaESemEmpresasSaiDeImediato() throws Exception {
        Path home = pasta.resolve("home");
        Files.createDirectories(home.resolve("Peldedex/MCC/consulta"));
        // Saves two companies, one per line as cnpj=tenant. automaticas counts every automatic
        // query on the state page, so the before/after difference leaves out runs from earlier
        // tests.
        Files.writeString(home.resolve("Peldedex/MCC/consulta/empresas.bin"), "11222333000181=demo\n44555666000199=demo\n");
        int antes = automaticas();

        // "peldedex:startup" carries no Base64 part. A home with no saved companies must exit
        // within 20 seconds and add no automatic query.
        Process vazio = mcc(pasta.resolve("vazio"), "peldedex:startup");
        assertTrue(vazio.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, vazio.exitValue());
        assertEquals(antes, automaticas());

        Process p = mcc(home, "peldedex:startup");
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        String estado = get("/estado");
        assertEquals(antes + 2, automaticas());
        assertTrue(estado.contains("cnpj=11222333000181 tenant=demo servico=nfeDistDFeInteresse origem=consulta automatica situacao=finalizada"));
        assertTrue(estado.contains("cnpj=44555666000199 tenant=demo servico=nfeDistDFeInteresse origem=consulta automatica situacao=finalizada"));
    }

    @Test
    void sefazForaDoArOuRespostaIlegivelSaoReportadasAoPeldedex() throws Exception {
        // Each sefaz value overrides the SEFAZ address in the link, and both must end in error
        // 1005. finally destroys the process whether or not that text appears.
        for (String sefaz : new String[] {"https://127.0.0.1:9", peldedex() + "/invalido"}) {
            String link = link("11222333000181", "nfeDistDFeInteresse&sefaz=" + sefaz);
            Process p = mcc(pasta.resolve("home"), link);
            try {
                aguardar(transacaoId(link), "erro reportado 1005: Ocorreu um erro durante a comunicação com a SEFAZ.");
            } finally {
                p.destroy();
                p.waitFor(20, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The service text is appended raw, so any extra "&name=value" pairs in it become part of the
     * link.
     */
    private static String link(String cnpj, String servico) throws Exception {
        return get("/pagina/consulta?tenant=demo&cnpj=" + cnpj + "&servico=" + servico);
    }

    private static String transacaoId(String link) throws Exception {
        return (String) PeldedexApp.analisarParametros(link).get("id");
    }

    /**
     * Fails when the run lasts more than 60 seconds or exits non-zero, and then shows the run's
     * combined output from saida.txt.
     */
    private String executarAteOFim(Path home, String link) throws Exception {
        Process p = mcc(home, link);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "MCC ainda em execução");
        assertEquals(0, p.exitValue(), Files.readString(home.resolve("saida.txt")));
        return transacaoId(link);
    }

    private static void aguardar(String id, String texto) throws Exception {
        // Polls every 100 ms up to 600 times, about a minute, then asserts once more so a timeout
        // fails with the transaction's lines as the message.
        for (int i = 0; i < 600 && !transacao(id).contains(texto); i++) {
            Thread.sleep(100);
        }
        assertTrue(transacao(id).contains(texto), transacao(id));
    }

    private static int automaticas() throws Exception {
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of matches. For example, "a X b X" split on X gives 3 parts and 2 matches.
        return get("/estado").split("origem=consulta automatica", -1).length - 1;
    }

    /** The MCC in the stand-in environment of stubs/mcc.sh, with pasta as its application folder. */
    private Process mcc(Path home, String parametro) throws Exception {
        Files.createDirectories(home);
        // Uses this JVM's java binary and class path. The add-exports flag exports the JDK's
        // internal PKCS#11 wrapper package to the class path. Output and errors go together into
        // saida.txt under home.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED", "-Djava.awt.headless=true",
                "-Djava.security.properties=" + STUBS.resolve("java.security"), "-Dpeldedex.enderecoApp=" + peldedex(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), PeldedexApp.class.getName(), parametro)
                .directory(pasta.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("saida.txt").toFile());
        pb.environment().put("STUBS_WORK", STUBS.resolve("work").toString());
        pb.environment().put("PATH", STUBS.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("PCSCLITE_CSOCK_NAME", pasta.resolve("sem-leitoras").toString()); // no readers: no reader dialog
        return pb.start();
    }
}
