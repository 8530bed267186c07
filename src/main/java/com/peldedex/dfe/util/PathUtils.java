package com.peldedex.dfe.util;

import java.io.File;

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
        File file = new File(getDiretorioDeUsuario() + SEP + "Peldedex" + SEP + "MCC" + SEP + subpastas);

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

}
