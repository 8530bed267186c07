/*
 * Text helpers for Base64 and hex digests, all treating strings as UTF-8.
 */
package com.peldedex.dfe.model.peldedex;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Codificação e resumos usados na comunicação com o Peldedex
 */
public class PeldedexSecurity {

    public static String base64Encode(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decode(String texto) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped input also decodes.
        return new String(Base64.getMimeDecoder().decode(texto), StandardCharsets.UTF_8);
    }

    public static String sha1(String texto) throws NoSuchAlgorithmException {
        return resumo("SHA-1", texto.getBytes(StandardCharsets.UTF_8));
    }

    public static String gerarHash(String idTransacao) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return resumo("SHA-256", idTransacao.getBytes("UTF-8"));
    }

    private static String resumo(String algoritmo, byte[] dados) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance(algoritmo).digest(dados);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits (-1 gives "ff"), so SHA-1 yields 40
            // characters and SHA-256 yields 64.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
