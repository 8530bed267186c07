/*
 * Checks that PathUtils.getChecksumDoArquivo returns a 64-character lowercase hex digest for an
 * existing file, and an empty string rather than an exception for a missing one.
 */
package com.peldedex.dfe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilsTest {

    @Test
    void checksumSha256DoArquivoEVazioQuandoNaoExiste(@TempDir Path pasta) throws Exception {
        Path arquivo = Files.write(pasta.resolve("a.txt"), "abc".getBytes("UTF-8"));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                PathUtils.getChecksumDoArquivo(arquivo.toString()));
        // novo.txt is never written, so this path does not exist.
        assertEquals("", PathUtils.getChecksumDoArquivo(pasta.resolve("novo.txt").toString()));
    }
}
