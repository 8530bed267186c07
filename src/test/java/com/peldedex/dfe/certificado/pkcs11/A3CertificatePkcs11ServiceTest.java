/*
 * Tests A3CertificatePkcs11Service against a PKCS#11 token, with each test making its own service.
 * It checks that connecting works with a CSP name that has no mapping, that a wrong PIN fails as a
 * login error, and that the right PIN gives a key that signs through the SunPKCS11 provider. It
 * also checks PIN validation before the token is reached, the rejection of a library path that
 * does not exist, the search through driver paths, and SmartCardConfigFactory's mapping from CSP
 * names to libraries.
 */
package com.peldedex.dfe.certificado.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.dfe.certificado.IaikPkcs11Wrapper;
import com.peldedex.dfe.certificado.keystore.SmartCardConfigFactory;
import com.peldedex.dfe.exception.CertificadoException;
import com.peldedex.dfe.exception.InvalidPasswordException;
import com.peldedex.dfe.exception.KeystoreProviderException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/**
 * The A3 certificate on the SoftHSM2 token of stubs/certs.sh (label PELDEDEX A3, PIN 123456), its
 * library linked at /usr/lib/libaetpkss.so, the first Linux smart card path.
 */
class A3CertificatePkcs11ServiceTest {

    /**
     * The alias of the key on the token, and the certificate subject holds the same text in upper
     * case.
     */
    static final String ALIAS = "empresa a3:77888999000110";

    @Test
    void conectaAoTokenRecusaPinErradoECarregaAChaveComOPin() throws Exception {
        A3CertificatePkcs11Service service = new A3CertificatePkcs11Service();
        // the CSP of the store's record is not mapped, so the Linux driver paths are tried
        assertTrue(service.connect("Microsoft Base Smart Card Crypto Provider", null, null));

        // A wrong PIN surfaces as a CertificadoException, and temCausa looks for a LoginException
        // anywhere in its cause chain.
        CertificadoException erro = assertThrows(CertificadoException.class, () -> service.loadPrivateKey("000000", ALIAS));
        assertTrue(temCausa(erro, LoginException.class), "a wrong PIN must be a login failure (error 1016)");

        // The same service loads the key after the failed login, so a rejected PIN does not leave
        // it unusable.
        KeyStore.PrivateKeyEntry entrada = service.loadPrivateKey("123456", ALIAS);
        X509Certificate certificado = (X509Certificate) entrada.getCertificate();
        assertTrue(certificado.getSubjectX500Principal().getName().contains("EMPRESA A3:77888999000110"));
        byte[] dados = "infEvento".getBytes(StandardCharsets.UTF_8);
        // The key signs here and the public key from the certificate verifies below, which shows
        // the private key matches the certificate.
        Signature assinatura = Signature.getInstance("SHA1withRSA");
        assinatura.initSign(entrada.getPrivateKey());
        assinatura.update(dados);
        byte[] assinado = assinatura.sign();
        // The check uses startsWith because SunPKCS11 provider names carry a suffix after
        // "SunPKCS11".
        assertTrue(assinatura.getProvider().getName().startsWith("SunPKCS11"), assinatura.getProvider().getName());
        Signature verificacao = Signature.getInstance("SHA1withRSA");
        verificacao.initVerify(certificado);
        verificacao.update(dados);
        assertTrue(verificacao.verify(assinado));
    }

    @Test
    void pinVazioOuCurtoERecusadoAntesDoToken() {
        A3CertificatePkcs11Service service = new A3CertificatePkcs11Service();
        // An empty PIN counts as empty, "abc" (3 characters) is too short and "1234" passes, so
        // the minimum length is 4.
        assertTrue(service.isPinNullOrEmpty(""));
        assertTrue(service.isPinWithInvalidLength("abc"));
        assertFalse(service.isPinWithInvalidLength("1234"));
        assertEquals("A senha é obrigatória.", assertThrows(InvalidPasswordException.class, () -> service.verifyPin(null)).getMessage());
        assertEquals("A senha deve possuir no mínimo 4 caracteres.",
                assertThrows(InvalidPasswordException.class, () -> service.verifyPin("123")).getMessage());
    }

    @Test
    void bibliotecaInexistenteERecusada() {
        // The wrapper throws ProviderException for a library path that does not exist, and the
        // service reports the same case as KeystoreProviderException.
        assertThrows(ProviderException.class, () -> new IaikPkcs11Wrapper("/nao/existe/libtoken.so"));
        assertThrows(KeystoreProviderException.class, () -> new A3CertificatePkcs11Service().connect("CSP", 0L, "/nao/existe/libtoken.so"));
    }

    @Test
    void driverDaListaNaoInstaladoPassaAoProximo() throws Exception {
        // none of the Linux token drivers is installed here: each one is tried, and none stops the search
        assertFalse(new A3CertificatePkcs11Service().connectToken("CSP", null));
    }

    @Test
    void nomeDoCspDaABibliotecaDoCartao() {
        // Known CSP names map to Windows DLL paths, and an unknown name gives null, which is what
        // sends connect to the Linux paths earlier in this class.
        assertEquals("c:/windows/system32/aetpkss1.dll", SmartCardConfigFactory.getLibProvider("SAFESIGN Standard Cryptographic Service Provider"));
        assertEquals("c:/windows/system32/eTPKCS11.dll", SmartCardConfigFactory.getLibProvider("eToken Base Cryptographic Provider"));
        assertNull(SmartCardConfigFactory.getLibProvider("Microsoft Base Smart Card Crypto Provider"));
    }

    /**
     * Returns true if e itself, or any exception down its getCause chain, is an instance of tipo.
     */
    static boolean temCausa(Throwable e, Class<? extends Throwable> tipo) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (tipo.isInstance(c)) {
                return true;
            }
        }
        return false;
    }
}
