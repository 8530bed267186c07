/*
 * Connects to an A3 certificate device through the JDK SunPKCS11 provider and reads a private key
 * entry from it. connect runs a smart card library search and falls back to token libraries only
 * when no slot and lib pair was given. Every attempt goes through connectKeyStore, which builds a
 * configuration, registers a configured provider and keeps the resulting PKCS11 KeyStore in the
 * keyStore field. The load methods log in with the PIN through verifyPin and read from that same
 * field, so a connect must succeed first. Each load call reloads the keystore.
 */
package com.peldedex.dfe.certificado.pkcs11;

import com.peldedex.dfe.certificado.keystore.SmartCardConfigFactory;
import com.peldedex.dfe.certificado.keystore.TokenConfigFactory;
import com.peldedex.dfe.exception.CertificadoException;
import com.peldedex.dfe.exception.ConnectA3Exception;
import com.peldedex.dfe.exception.InvalidPasswordException;
import com.peldedex.dfe.exception.KeystoreProviderException;
import com.peldedex.dfe.exception.PrivateKeyException;
import com.peldedex.dfe.util.PeldedexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class A3CertificatePkcs11Service {
    private final Logger LOGGER = PeldedexLogger.instance();
    /**
     * Replaced by every successful connectKeyStore and null until the first one, so loadKeystore
     * throws NullPointerException if nothing has connected.
     */
    private KeyStore keyStore;

    public boolean connect(String provider, Long slot, String lib) throws ConnectA3Exception, CertificadoException {
        // Drops any provider installed under this name before new ones are configured and added,
        // since Security.addProvider skips a provider whose name is already installed.
        Security.removeProvider("SunPKCS11-SmartCard");
        String msgErro = "N\u00e3o foi poss\u00edvel comunicar com o Certificado. Biblioteca n\u00e3o dispon\u00edvel para o provider " + provider;
        //conecta com smart card
        boolean conectouSmartCard = false;
        // With both slot and lib, only the smart card search runs, and a false result ends in
        // ConnectA3Exception without trying tokens. The given lib itself is tried only when
        // provider is non-empty; otherwise only the OS list is searched.
        if (slot != null && lib != null) {
            try {
                conectouSmartCard = connectSmartCard(provider, slot, lib);
            } catch (Exception e) {
                throw e;
            }
            if (!conectouSmartCard) {
                throw new ConnectA3Exception(msgErro);
            }
        } else {
            // Without that pair, the lib comes from the provider name, matched case-insensitively.
            // For example, "eToken Base Cryptographic Provider" gives
            // c:/windows/system32/eTPKCS11.dll. An unknown or null provider gives null, so only
            // the OS list is tried.
            try {
                conectouSmartCard = connectSmartCard(provider);
            } catch (Exception e) {
                throw e;
            }
        }

        // conecta com token
        if (!conectouSmartCard) {
            // Reached only from the else branch, because the explicit branch throws when it fails.
            // slot is passed on and may be non-null when lib was null.
            if (!connectToken(provider, slot)) {
                throw new ConnectA3Exception(msgErro);
            }
        }
        return true;
    }

    protected boolean connectSmartCard(String provider) throws CertificadoException {

        String lib = SmartCardConfigFactory.getLibProvider(provider);
        return connectSmartCard(provider, null, lib);
    }

    protected boolean connectSmartCard(String provider, Long slot, String lib) throws CertificadoException {
        LOGGER.info("Tentando conectar ao SmartCard.");
        // If connectKeyStore returns false here (a configuration failure), the search falls
        // through to the OS list.
        if (provider != null && !provider.isEmpty() && lib != null) {
            LOGGER.info("Tentando conectar ao Token. lib " + lib);
            if (connectKeyStore(lib, slot)) {
                return true;
            }
        }

        // On a Unix system this is /usr/lib/libaetpkss.so, then /usr/lib/libcmP11.so. The first
        // path that yields a KeyStore wins.
        List<String> libs = SmartCardConfigFactory.getLibsPath();
        for (final String libPath : libs) {
            try {
                if (connectKeyStore(libPath, slot)) {
                    return true;
                }
            } catch (KeystoreProviderException e) {
                // biblioteca não instalada ou sem dispositivo: tenta a próxima
            }
        }
        LOGGER.log(Level.WARNING, "Certificado A3 SmartCard n\u00e3o conectado.");
        return false;
    }

    protected boolean connectToken(String provider, Long slot) throws CertificadoException {
        return connectToken(provider, slot, null);
    }

    protected boolean connectToken(String provider, Long slot, String lib) throws CertificadoException {
        LOGGER.info("Tentando conectar ao Token.");

        // connectToken(provider, slot) passes null, so only the token OS list is searched.
        // provider appears only in the final log message.
        if (lib != null && connectKeyStore(lib, slot)) {
            return true;
        }

        List<String> libs = TokenConfigFactory.getLibsPath();
        for (final String libPath : libs) {
            try {
                if (connectKeyStore(libPath, slot)) {
                    return true;
                }
            } catch (KeystoreProviderException e) {
                // biblioteca não instalada ou sem dispositivo: tenta a próxima
            }
        }
        LOGGER.log(Level.WARNING, "Certificado A3 Token n\u00e3o conectado. " + provider);
        return false;
    }

    /**
     * ProviderException or KeyStoreException is thrown as KeystoreProviderException, which stops
     * the search for a lib given by the caller, while the OS list loops move on to the next
     * library, as they do on IOException. The configuration is always built by
     * SmartCardConfigFactory, also for tokens.
     */
    protected boolean connectKeyStore(final String libPath, Long slot) throws CertificadoException {
        try {
            // Only this call can raise the UnsupportedEncodingException that the IOException
            // branch below turns into false.
            final InputStream config = SmartCardConfigFactory.configuration(libPath, slot);
            this.keyStore = KeyStore.getInstance("PKCS11", connectPkcs11(config));
        } catch (ProviderException | KeyStoreException e) {
            String msgErro = "Ocorreu um erro ao conectar com o provider ou com a Keystore. É recomendado tentar reconfigurar o certificado";
            LOGGER.log(Level.WARNING, msgErro + ". Caminho da lib Pkcs11: " + libPath, e);
            throw new KeystoreProviderException(msgErro, e);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Certificado A3 n\u00e3o conectado. Pkcs11 " + libPath, e);
            return false;
        }
        LOGGER.info("Conectado com sucesso ao dispositivo A3: " + libPath);
        return true;
    }

    /**
     * Any failure creating or adding the provider becomes a KeyStoreException, which
     * connectKeyStore turns into an error.
     */
    protected Provider connectPkcs11(InputStream config) throws KeyStoreException {
        // getProvider prefixes the stream text with "--", which SunPKCS11.configure reads as
        // inline configuration rather than a file name. KeyStore.getInstance uses the returned
        // object directly, even when addProvider declined to register it.
        try {
            // cria o objeto Pkcs11
            Provider sunPKCS11 = getProvider(config);
            //adiciona o provider
            Security.addProvider(sunPKCS11);

            return sunPKCS11;
        } catch (Exception e) {
            // Catching Exception also covers the NullPointerException from getProvider when
            // Security.getProvider("SunPKCS11") returns null.
            throw new KeyStoreException(e);
        }
    }

    protected void verifyPin(String pin) throws CertificadoException {
        // The order decides the message: null or "" gets the required-password error, "123"
        // (length 3) gets the minimum-length one, and "1234" goes on to loadKeystore.
        if (isPinNullOrEmpty(pin)) {
            throw new InvalidPasswordException("A senha é obrigatória.");
        } else if (isPinWithInvalidLength(pin)) {
            throw new InvalidPasswordException("A senha deve possuir no mínimo 4 caracteres.");
        }

        // KeyStore.load reports an incorrect password as IOException, so a wrong PIN reaches the
        // last branch as CertificadoException.
        try {
            // carrega a keystore com o pin
            loadKeystore(pin);
        } catch (NoSuchAlgorithmException | CertificateException e) {
            LOGGER.log(Level.WARNING, "Erro ao verificar senha.", e);
            throw new InvalidPasswordException("Senha inválida.");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Erro ao executar o keystore.load", e);
            throw new CertificadoException("Erro ao verificar a senha. Erro ao efetuar o keystore.load.", e);
        }
    }

    public boolean isPinNullOrEmpty(String pin) {
        return pin == null || pin.length() == 0;
    }

    /**
     * Also true for null or empty, so it is safe to call on its own without a separate null check.
     */
    public boolean isPinWithInvalidLength(String pin) {
        return isPinNullOrEmpty(pin) || pin.length() < 4;
    }

    /**
     * A null stream makes the PKCS11 KeyStore read from the device, and the PIN logs in. pin must
     * be non-null, which verifyPin ensures.
     */
    protected void loadKeystore(String pin) throws IOException, NoSuchAlgorithmException, CertificateException {
        // carrega a keystore com o pin
        keyStore.load(null, pin.toCharArray());
    }

    public KeyStore.PrivateKeyEntry loadPrivateKey(String pin, final String alias) throws CertificadoException {
        // valida o pin e carrega a keystore
        verifyPin(pin);
        try {
            // The PIN doubles as entry password. getEntry returns null for an unknown alias, and
            // the cast passes null through, so the caller gets null.
            KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(pin.toCharArray());
            // pega o certificado do token
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, password);
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            throw new PrivateKeyException(e);
        }
    }

    public KeyStore.PrivateKeyEntry loadKey(String pin, final String alias, final String serial) throws CertificadoException {
        // valida o pin e carrega a keystore
        verifyPin(pin);
        try {
            // The alias argument plays no part in matching and appears only in the log messages.
            // Entries are chosen by certificate serial.
            KeyStore.PrivateKeyEntry keyEntry = null;
            PrivateKey privateKey = null;
            Certificate[] certificateChain = null;

            final Enumeration<String> enumAliases = keyStore.aliases();

            while (enumAliases.hasMoreElements()) {
                // carrega o alias
                String aliasKeystore = enumAliases.nextElement();
                LOGGER.info("Identificado alias " + aliasKeystore);

                // Se não é uma entrada de chave continua
                if (!keyStore.isKeyEntry(aliasKeystore)) {
                    LOGGER.info("Alias não é uma chave " + aliasKeystore);
                    continue;
                }

                // tenta carregar a chave
                final Key key = keyStore.getKey(aliasKeystore, pin.toCharArray());
                // instanceof rejects both a null key and a non-private key.
                if (!(key instanceof PrivateKey)) {
                    LOGGER.info("Alias não é uma chave privada " + aliasKeystore);
                    continue;
                }

                // a chave é privada
                privateKey = (PrivateKey) key;
                Certificate[] certs = keyStore.getCertificateChain(aliasKeystore);

                // Skips aliases with no chain or with a chain that does not start with an
                // X509Certificate.
                if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
                    continue;
                }

                // carrega o certificado
                final Certificate certificate = keyStore.getCertificate(aliasKeystore);
                if (!(certificate instanceof X509Certificate)) {
                    continue;
                }

                certificateChain = certs;
                X509Certificate x509CertificateLoop = (X509Certificate) certificate;

                // BigInteger.toString gives decimal, so serial must be decimal: a certificate with
                // serial 0x1A matches "26", not "1A". A null serial never matches.
                BigInteger serialLoop = x509CertificateLoop.getSerialNumber();
                if (serialLoop != null && serialLoop.toString().equals(serial)) {
                    return new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
                }
            }

            // Reached when no serial matched or no alias qualified. The entry is built from the
            // privateKey and certificateChain last recorded in the loop; if either is null, the
            // method logs and returns null.
            if (keyEntry == null && privateKey != null && certificateChain != null) {
                keyEntry = new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
            } else if (privateKey == null) {
                LOGGER.log(Level.INFO, "Nenhuma chave privada encontrada para o alias {0} e serial {1}.", new Object[]{alias, serial});
            } else if (certificateChain == null) {
                LOGGER.log(Level.INFO, "Nenhum certificado encontrado para o alias {0} e serial {1}.", new Object[]{alias, serial});
            }

            return keyEntry;
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            // UnrecoverableKeyException from getKey is a subclass of UnrecoverableEntryException,
            // so a key the PIN cannot recover ends here as PrivateKeyException.
            throw new PrivateKeyException(e);
        }
    }

    /**
     * Obtém o provider do pkcs11.
     */
    private Provider getProvider(InputStream config) throws IOException {
        // configura o provider SunPKCS11 do JDK com o texto da configuração
        return Security.getProvider("SunPKCS11").configure("--" + new String(config.readAllBytes(), "UTF-8"));
    }
}
