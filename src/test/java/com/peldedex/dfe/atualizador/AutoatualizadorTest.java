/*
 * Runs the updater's main class in a child JVM against a local HTTP server, then checks the
 * folders it worked in. The server answers the update-check path with an XML list of files, each
 * with a destination, a URL and a checksum. It answers any other path with the matching file from
 * the release folder and counts the requests per path. The child runs with the app folder as its
 * working directory and the temp folder as user.home, so the assertions afterwards read what it
 * wrote there.
 */
package com.peldedex.dfe.atualizador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.dfe.util.PathUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoatualizadorTest {

    @Test
    void baixaConfereESubstituiOsArquivosAlterados(@TempDir Path pasta) throws Exception {
        Path app = Files.createDirectories(pasta.resolve("app"));
        Files.write(app.resolve("a.txt"), bytes("antigo"));
        Files.write(app.resolve("igual.txt"), bytes("igual"));
        // An empty lock file exists before the run, and the last assertion expects the updater to
        // have deleted it.
        Files.write(app.resolve("processando.lock"), new byte[0]);
        Path release = Files.createDirectories(pasta.resolve("release"));
        Files.write(release.resolve("a.txt"), bytes("novo"));
        Files.write(release.resolve("b.txt"), bytes("novo b"));
        Files.write(release.resolve("igual.txt"), bytes("igual"));

        Map<String, Integer> pedidos = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // base URL.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        String lista = "<resposta><arquivos>"
                + arquivo("a.txt", base + "/a.txt", hash(release.resolve("a.txt")))
                + arquivo("sub/b.txt", base + "/b.txt", hash(release.resolve("b.txt")))
                + arquivo("igual.txt", base + "/igual.txt", hash(release.resolve("igual.txt")))
                + arquivo("corrompido.txt", base + "/a.txt", "0000")
                + arquivo("../fora.txt", base + "/b.txt", hash(release.resolve("b.txt")))
                + "</arquivos></resposta>";
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            // The per-path count lets the assertions tell which files were fetched and how often.
            pedidos.merge(caminho, 1, Integer::sum);
            // Any other path maps to a release file once the leading slash is dropped, so "/b.txt"
            // reads release/b.txt.
            byte[] corpo = caminho.equals(Constantes.URL_CHECK_UPDATE) ? bytes(lista)
                    : Files.readAllBytes(release.resolve(caminho.substring(1)));
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        });
        servidor.start();
        try {
            // The updater receives the base URL and a query string as arguments, and its output
            // and errors go to saida.txt, which is the place to look when this test fails.
            Process processo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Duser.home=" + pasta, "-cp", System.getProperty("java.class.path"),
                    Autoatualizador.class.getName(), base, "?versao=2.9")
                    .directory(app.toFile()).redirectErrorStream(true).redirectOutput(pasta.resolve("saida.txt").toFile()).start();
            // waitFor returns false if the child is still running after 60 seconds, which fails
            // the test instead of letting it hang.
            assertTrue(processo.waitFor(60, TimeUnit.SECONDS));
        } finally {
            servidor.stop(0);
        }

        assertEquals("novo", new String(Files.readAllBytes(app.resolve("a.txt")), StandardCharsets.UTF_8));
        assertEquals("novo b", new String(Files.readAllBytes(app.resolve("sub/b.txt")), StandardCharsets.UTF_8));
        // The unchanged file must never be requested, so the updater compares the local checksum
        // before downloading.
        assertFalse(pedidos.containsKey("/igual.txt"));
        // Three requests reach /a.txt, counting both list entries that point to that URL.
        assertEquals(3, pedidos.get("/a.txt"));
        // A download whose checksum does not match leaves neither the file nor its .tmp copy
        // behind.
        assertFalse(Files.exists(app.resolve("corrompido.txt")) || Files.exists(app.resolve("corrompido.txt.tmp")));
        // The "../fora.txt" entry must not create a file outside the app folder.
        assertFalse(Files.exists(pasta.resolve("fora.txt")));
        assertFalse(Files.exists(app.resolve("processando.lock")));
    }

    private static String arquivo(String dest, String url, String hash) {
        return "<arquivo><dest>" + dest + "</dest><url>" + url + "</url><hash>" + hash + "</hash></arquivo>";
    }

    private static String hash(Path arquivo) throws Exception {
        return PathUtils.getChecksumDoArquivo(arquivo.toString());
    }

    private static byte[] bytes(String texto) {
        return texto.getBytes(StandardCharsets.UTF_8);
    }
}
