// Stand-in for the Windows "Windows-MY" certificate store (current user's personal certificates).
// Read-only view of a PKCS#12 file: system property stubs.windowsmy.file, else
// $STUBS_WORK/windows-my.p12; its password from stubs.windowsmy.password, else $STUBS_STORE_PASSWORD,
// else "peldedex". As on Windows, load takes no stream and getKey needs no password.
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsMyKeyStore extends KeyStoreSpi {

    private KeyStore store;
    private char[] password;

    static String storeFile() {
        String file = System.getProperty("stubs.windowsmy.file");
        if (file == null || file.isEmpty()) {
            String work = System.getenv("STUBS_WORK");
            if (work == null || work.isEmpty()) {
                return null;
            }
            file = work + "/windows-my.p12";
        }
        return file;
    }

    private static char[] storePassword() {
        String pass = System.getProperty("stubs.windowsmy.password");
        if (pass == null) {
            pass = System.getenv("STUBS_STORE_PASSWORD");
        }
        return (pass == null ? "peldedex" : pass).toCharArray();
    }

    @Override
    public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
        String file = storeFile();
        if (file == null) {
            // Unlike SunMSCAPI, whose Windows-MY store opens the current user's certificate store
            // with no setup, this load fails with IOException when neither the file property nor
            // STUBS_WORK is set.
            throw new IOException("Windows-MY stand-in: set -Dstubs.windowsmy.file or STUBS_WORK");
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = storePassword();
            ks.load(in, pass);
            store = ks;
            password = pass;
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    private KeyStore store() {
        if (store == null) {
            throw new IllegalStateException("Windows-MY key store not loaded");
        }
        return store;
    }

    @Override
    public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store().getKey(alias, password);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return store().getCertificateChain(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return store().getCertificate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return store().getCreationDate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return store().aliases();
        } catch (KeyStoreException e) {
            return Collections.emptyEnumeration();
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return store().containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    @Override
    public int engineSize() {
        try {
            return store().size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return store().isKeyEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        try {
            return store().isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return store().getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) throws KeyStoreException {
        // SunMSCAPI's Windows-MY store accepts a private key with its chain and writes it to the
        // user's store, but this stub refuses every write with KeyStoreException.
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // SunMSCAPI throws UnsupportedOperationException for an encoded key, but this stub throws
        // KeyStoreException.
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // SunMSCAPI removes the entry from the user's Windows store, but this stub never changes
        // the PKCS#12 file.
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] pass) throws IOException {
        // Like SunMSCAPI: nothing to write, and no stream or password may be given.
        if (stream != null || pass != null) {
            throw new IOException("Windows-MY stand-in is read-only");
        }
    }
}
