/*
 * Builds the TLS context for calls to the SEFAZ. Client authentication uses the certificate and
 * private key given to the constructor, and server certificates are checked against a truststore
 * file. setArquivoTruststore must be called before getSSLContext, which reloads that file and
 * creates a new context on every call. The inner key manager reads the outer fields directly.
 */
package com.peldedex.dfe.sefaz;

import com.peldedex.dfe.util.PeldedexLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Contexto SSL da conexão com a SEFAZ: apresenta o certificado do cliente com a sua chave e confia
 * nos certificados do truststore.
 */
public class WebServiceSSLSocket {

    /**
     * The only alias ever offered. It names nothing in any key store, since the key manager
     * answers every alias with the same certificate and key.
     */
    private static final String ALIAS = "certificado";

    private final X509Certificate certificado;
    private final PrivateKey chavePrivada;
    private String arquivoTruststore;

    public WebServiceSSLSocket(X509Certificate certificado, PrivateKey chavePrivada) {
        this.certificado = certificado;
        this.chavePrivada = chavePrivada;
    }

    public void setArquivoTruststore(String arquivoTruststore) {
        this.arquivoTruststore = arquivoTruststore;
    }

    public SSLContext getSSLContext(URL url) throws SignatureException {
        try {
            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            // If no path was set, FileInputStream throws NullPointerException, which escapes the
            // catch below.
            try (InputStream in = new FileInputStream(arquivoTruststore)) {
                // The truststore password is fixed in the code and must match the one the file was
                // written with.
                truststore.load(in, "peldedex".toCharArray());
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(truststore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[]{new CertificadoKeyManager()}, trustManagerFactory.getTrustManagers(), null);
            // The URL is used only in this log line.
            PeldedexLogger.instance().fine("Contexto SSL criado para " + url);
            return context;
        } catch (GeneralSecurityException | IOException e) {
            // Key store, trust setup and file errors all reach the caller as SignatureException,
            // with the cause attached.
            throw new SignatureException("Não foi possível preparar a conexão segura com a SEFAZ", e);
        }
    }

    /**
     * Entrega ao TLS o certificado e a chave recebidos; chaves PKCS11 não podem ser copiadas para
     * outro keystore.
     */
    private class CertificadoKeyManager implements X509KeyManager {

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            // Always picks the single alias, whatever key types or issuers the server asks for.
            return ALIAS;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{certificado};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return chavePrivada;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{ALIAS};
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            // No server aliases are offered, because this context only acts as a client.
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
