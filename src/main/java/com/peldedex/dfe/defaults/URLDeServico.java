package com.peldedex.dfe.defaults;

import java.util.HashMap;
import java.util.Map;

/**
 * Endereços dos serviços da SEFAZ recebidos nos parâmetros, cada um pelo nome do serviço
 */
public class URLDeServico {

    private static final Map<String, String> urls = new HashMap<>();

    public static void setUrls(Map<String, Object> parametros) {
        for (Map.Entry<String, Object> parametro : parametros.entrySet()) {
            if (parametro.getKey().startsWith("nfe") || parametro.getKey().startsWith("cte")) {
                urls.put(parametro.getKey(), (String) parametro.getValue());
            }
        }
    }

    public static String getUrl(String servico) {
        return urls.get(servico);
    }
}
