/*
 * Adds punctuation to CNPJ and CPF digit strings.
 */
package com.peldedex.dfe.util;

public class FormatUtils {

    /**
     * 14 dígitos como CNPJ (00.000.000/0000-00), 11 como CPF (000.000.000-00); o resto como veio.
     */
    public static String formatarCnpjOuCpf(String documento) {
        // Example: 12345678901234 becomes 12.345.678/9012-34, and the 11-digit 12345678901 becomes
        // 123.456.789-01. Anything else, including null and text that is already punctuated, is
        // returned unchanged.
        if (documento != null && documento.matches("[0-9]{14}")) {
            return documento.replaceAll("([0-9]{2})([0-9]{3})([0-9]{3})([0-9]{4})([0-9]{2})", "$1.$2.$3/$4-$5");
        }
        if (documento != null && documento.matches("[0-9]{11}")) {
            return documento.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})", "$1.$2.$3-$4");
        }
        return documento;
    }
}
