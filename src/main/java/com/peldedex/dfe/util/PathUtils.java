/*
 * Resolves folders under the user's home and working directories, creates the Peldedex/MCC
 * configuration tree on demand, and computes SHA-256 checksums of files.
 */
package com.peldedex.dfe.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PathUtils {

    private static final String SEP = File.separator;

    public static String getDiretorioDeUsuario() {
        return System.getProperty("user.home");
    }

    /**
     * Returns <user.home>/Peldedex/MCC and creates it if absent.
     */
    public static String getDiretorioDeConfiguracao() {
        File file = new File(getDiretorioDeUsuario() + SEP + "Peldedex" + SEP + "MCC");

        // mkdirs also creates the Peldedex level when needed, so the first call builds the whole
        // tree.
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    public static String getDiretorioAplicacao() {
        return System.getProperty("user.dir");
    }


    /**
     * Same base folder plus subpastas. For example, "Logs" gives <user.home>/Peldedex/MCC/Logs.
     */
    public static String getDiretorioDeConfiguracao(String subpastas) {
        // subpastas may contain separators, for example "Logs" + SEP + "Old", and every missing
        // level is created.
        File file = new File(getDiretorioDeUsuario() + SEP + "Peldedex" + SEP + "MCC" + SEP + subpastas);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * SHA-256 do arquivo em hexadecimal minúsculo, ou "" quando o arquivo não existe.
     */
    public static String getChecksumDoArquivo(String caminho) throws IOException, NoSuchAlgorithmException {
        File arquivo = new File(caminho);
        if (!arquivo.exists()) {
            return "";
        }
        // The whole file is read into memory before hashing, so memory use grows with file size.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(arquivo.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x prints a byte as its unsigned value in two digits, so -1 gives "ff" and 10
            // gives "0a", and the 32-byte digest always yields 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
