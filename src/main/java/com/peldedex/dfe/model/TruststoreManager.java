/*
 * Maintains one keystore file of trusted certificates in the security folder of the configuration
 * directory, opened and written with a fixed password. salvarTruststore opens the file, or starts
 * an empty keystore when the file has no content. It then adds every certificate parsed from the
 * given text and writes the result back. saveKeystore writes a keystore the caller already holds
 * over the same file. Both resolve the path through getNomeDoArquivoDeTruststore, which creates an
 * empty file on first use.
 */
package com.peldedex.dfe.model;

import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;

public class TruststoreManager {

    private static char SEP = File.separatorChar;

    public static void salvarTruststore(String truststore) throws
            KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        PeldedexLogger.instance().fine("Salvando truststore");
        String nomeDoArquivoDeTruststore = getNomeDoArquivoDeTruststore();
        File arquivoDeTruststore =  new File(nomeDoArquivoDeTruststore);

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A zero-length file is what getNomeDoArquivoDeTruststore creates on first use, so
        // load(null, null) starts an empty store instead of parsing the file.
        if(arquivoDeTruststore.length() == 0){
            ks.load(null, null);
            PeldedexLogger.instance().fine("Truststore não encontrado. Criando arquivo de repositório.");
        } else {
            InputStream in = new FileInputStream(nomeDoArquivoDeTruststore);
            try
            {
                // The same password must be used here and in both store calls, or a file written
                // earlier cannot be reopened.
                ks.load(in, "peldedex".toCharArray());
            }
            finally
            {
                in.close();
            }
            PeldedexLogger.instance().fine("Arquivo de truststore encontrado. Abrindo repositório de certificados.");
        }
        
        PeldedexLogger.instance().fine("Preparando dados do Truststore.");
        // The text is parsed as X.509 data, which accepts one or more PEM or DER certificates in
        // sequence; for example, two concatenated PEM blocks yield two entries.
        InputStream inCertificates = new ByteArrayInputStream(truststore.getBytes(StandardCharsets.UTF_8));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = (List<X509Certificate>)factory.generateCertificates(inCertificates);
        for (X509Certificate certificate : certificates) {
            // The issuer DN with the serial number is the alias, which names one certificate: two
            // certificates issued by the same CA keep their own entries, and saving the same
            // certificate again replaces its entry.
            String issuerDN = certificate.getIssuerDN().toString();
            // toString(16) writes the serial number in hexadecimal; for example, serial 255 under
            // issuer CN=Example CA gives the alias "CN=Example CA ff".
            ks.setCertificateEntry(issuerDN + " " + certificate.getSerialNumber().toString(16), certificate);
        }

        // Opening this stream truncates the file, so the keystore must be fully loaded before this
        // point.
        OutputStream out = new FileOutputStream(arquivoDeTruststore);
        ks.store(out, "peldedex".toCharArray());
        out.close();
        
        PeldedexLogger.instance().fine("Arquivo de truststore salvo com sucesso.");
    }

    public static String getNomeDoArquivoDeTruststore() {
        // Resolves security/truststore.sec under the configuration directory and creates the
        // folders and an empty file on first use, which salvarTruststore treats as a new keystore.
        // Returns null if creation fails.
        File file = new File(
                PathUtils.getDiretorioDeConfiguracao(SEP + "security") + SEP + "truststore.sec");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                PeldedexLogger.instance().log(Level.INFO,
                        "Criando arquivo de truststore para conexão.");
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE,
                    "Falha ao criar/ler arquivo de truststore para conexão", e);
        }
        return null;
    }
    
    public static void saveKeystore(KeyStore ks) throws RuntimeException {
        
        FileOutputStream fos = null;
        
        // Locks on the Security class object, so concurrent calls to this method write the file
        // one at a time; any other code synchronizing on that class also waits.
        synchronized (Security.class) {
            try {
                String nomeDoArquivoDeTruststore = getNomeDoArquivoDeTruststore();
                File arquivoDeTruststore =  new File(nomeDoArquivoDeTruststore);
                fos = new FileOutputStream(arquivoDeTruststore);
                // Overwrites the whole file with ks, so certificates saved earlier by
                // salvarTruststore remain only if ks already holds them.
                ks.store(fos, "peldedex".toCharArray());
                
            } catch (Exception ex) {
                // Any failure, including a null path, surfaces as a RuntimeException whose message
                // includes ks.toString().
                String exMessage = "Credential Manager: Falha ao salvar o " + ks + ".";

                throw new RuntimeException(exMessage);
            } finally {
                // Closing is attempted even after a failure, and a close error is ignored so it
                // cannot replace the RuntimeException being thrown.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                
            }
        }
    }
}
