/*
 * Fetches the update list from the server with a single request and returns the whole response
 * body as text.
 */
package com.peldedex.dfe.model;

import com.peldedex.dfe.atualizador.Constantes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Consulta a lista de arquivos da versão atual no servidor
 */
public class RequisicaoDeAtualizacao {

    public static String checkUpdate() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // The three constants are joined with nothing between them, so any separator must already
        // be part of them.
        URL url = new URL(Constantes.ENDERECO_APP + Constantes.URL_CHECK_UPDATE + Constantes.VERSAO_API);
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            // Only HTTPS connections get a TLSv1.2 context. Passing null managers to init selects
            // the platform's default key and trust managers.
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                conteudo.write(buffer, 0, lidos);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return conteudo.toString("UTF-8");
        }
    }
}
