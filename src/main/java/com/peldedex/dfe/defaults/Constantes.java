package com.peldedex.dfe.defaults;

import java.awt.Color;

public final class Constantes {

    // Endereço do Peldedex; substituído pelo urlBase recebido nos parâmetros. Antes dele (consulta
    // automática) vale a propriedade peldedex.enderecoApp, quando informada.
    public static String ENDERECO_APP = System.getProperty("peldedex.enderecoApp", "https://cloud.vendor.example");

    public static final Color COR_APP = new Color(255, 255, 255);
}
