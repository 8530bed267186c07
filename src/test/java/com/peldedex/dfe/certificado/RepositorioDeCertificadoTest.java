/*
 * Moves user.home to a temp folder and fills a PKCS12 store with self-signed certificates that all
 * share one RSA key pair. It then points the stubs.windowsmy.file property at that store and adds
 * the SunMSCAPI provider, loaded by class name. The tests check which alias
 * RepositorioDeCertificado picks for a CNPJ, how a certificate without a key is handled when a
 * card is present, and how certificate records are saved, read and removed, including a slot being
 * found again by its token label. The setup runs once before all tests, and the teardown removes
 * the provider and restores user.home.
 */
package com.peldedex.dfe.certificado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldedex.dfe.model.peldedex.CertificadoXml;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates of the Windows store (the stand-in provider of stubs/, over a store made here) and
 * the record of certificados.bin, whose PKCS#11 slot is checked against the SoftHSM2 token of
 * stubs/certs.sh (library linked at /usr/lib/libaetpkss.so).
 */
class RepositorioDeCertificadoTest {

    static final String LIB = "/usr/lib/libaetpkss.so";
    /**
     * One day in milliseconds, as a long, so dias * DIA cannot overflow an int: 1000 days is
     * 86,400,000,000 ms, far above the int range.
     */
    static final long DIA = 24L * 3600 * 1000;

    @TempDir
    static Path pasta;
    static String userHome;
    /**
     * The one key pair signs every certificate and backs every key entry, and certificado() needs
     * it to have been generated first.
     */
    static KeyPair par;

    @BeforeAll
    static void repositorioDoWindows() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", pasta.toString());
        par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyStore loja = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store, which must happen before any entry is set.
        loja.load(null, null);
        // Pairs of entries share a CNPJ but expire at different times (300 vs 700 days, 500 vs 900
        // days), so the tests can check which of them is chosen.
        guardar(loja, "um antigo", certificado("EMPRESA UM", "11222333000181", 300));
        guardar(loja, "um novo", certificado("EMPRESA UM", "11222333000181", 700));
        guardar(loja, "filial", certificado("EMPRESA UM FILIAL", "11222333000262", 500));
        guardar(loja, "filial nova", certificado("EMPRESA UM FILIAL", "11222333000262", 900));
        // This entry has only a DNS name, so there is no CNPJ to match.
        guardar(loja, "sem othername", certificado("SEM CNPJ", null, 1000));
        // A certificate entry with no private key.
        loja.setCertificateEntry("a3 sem chave", certificado("EMPRESA A3", "99888777000166", 800));
        Path arquivo = pasta.resolve("windows-my.p12");
        try (OutputStream out = new FileOutputStream(arquivo.toFile())) {
            // The same password protects the file and, through guardar, every key entry.
            loja.store(out, "peldedex".toCharArray());
        }
        System.setProperty("stubs.windowsmy.file", arquivo.toString());
        // The provider is appended to the provider list, and @AfterAll removes it by the name
        // SunMSCAPI.
        Security.addProvider((Provider) Class.forName("stubs.mscapi.SunMSCAPI").getDeclaredConstructor().newInstance());
    }

    @AfterAll
    static void restaurar() {
        Security.removeProvider("SunMSCAPI");
        System.setProperty("user.home", userHome);
    }

    @Test
    void escolheOMaisNovoDoCnpjSenaoOMaisNovoDaRaiz() throws Exception {
        // The CNPJ written with dots, slash and dash must match the digits-only one, and "um novo"
        // wins over "um antigo" because it expires 700 days from now rather than 300.
        assertEquals("um novo", RepositorioDeCertificado.carregarCertificado("11.222.333/0001-81").getAlias());
        // No certificate holds 11222333000343 itself, so the choice falls to those sharing its
        // first eight digits (expiring in 300, 700, 500 and 900 days), and the 900-day "filial
        // nova" is picked.
        assertEquals("filial nova", RepositorioDeCertificado.carregarCertificado("11222333000343").getAlias());
    }

    @Test
    void certificadoSemChaveComCartaoNaLeitoraEEscolhido() throws Exception {
        // javax.smartcardio's default factory, made once in this JVM: one reader, with a card in it
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "LeitoraComCartao");
        // The anonymous provider registers the TerminalFactory type that the property above names
        // as the default.
        Security.addProvider(new Provider("LeitoraComCartao", "1", "leitora com cartão") {
            {
                put("TerminalFactory.LeitoraComCartao", LeitoraComCartao.class.getName());
            }
        });
        // The entry without a key is expected to be chosen while the reader reports a card
        // present.
        assertEquals("a3 sem chave", RepositorioDeCertificado.carregarCertificado("99888777000166").getAlias());
    }

    @Test
    void registroDoCertificadoGravadoLidoERemovido() throws Exception {
        RepositorioDeCertificado.armazenarInformacoesCertificado("123", new CertificadoXml(true, "CSP do Cartao", true));
        CertificadoXml lido = RepositorioDeCertificado.obterInformacoesCertificado("123");
        assertEquals("CSP do Cartao", lido.getProviderName());
        assertEquals(Boolean.TRUE, lido.getHardwareDevice());
        assertEquals(Boolean.TRUE, lido.getRequerSenha());

        // After removal, reading the same key gives null instead of throwing.
        RepositorioDeCertificado.removerInformacoesCertificado("123");
        assertNull(RepositorioDeCertificado.obterInformacoesCertificado("123"));
    }

    @Test
    void slotGravadoQueMudouEAchadoPeloLabelDoToken() throws Exception {
        // PKCS#11 token labels are fixed 32-character fields padded with blanks, so the label is
        // padded the same way before the lookup.
        IaikPkcs11Wrapper.SlotDataInfo token = new IaikPkcs11Wrapper(LIB).obterSlotPorLabel(String.format("%-32s", "PELDEDEX A3"));
        // The record is saved with the real slot id plus one, so reading it back only passes if
        // the token is found again by its label.
        CertificadoXml gravado = new CertificadoXml(LIB, token.getSlotID() + 1, false, "SunPKCS11-SmartCard", true);
        gravado.setLabel(token.getLabel());
        gravado.setSenha("123456");
        RepositorioDeCertificado.armazenarInformacoesCertificado("456", gravado);

        CertificadoXml lido = RepositorioDeCertificado.obterInformacoesCertificado("456");
        assertEquals(token.getSlotID(), lido.getSlot());
        assertEquals(token.getLabel(), lido.getLabel());
        assertEquals(LIB, lido.getLib());
        assertEquals("123456", lido.getSenha());
    }

    @Test
    void slotGravadoDeTokenAusenteFicaComoEstava() throws Exception {
        // Slot 7 with the label of a token that is not connected must come back unchanged as 7.
        CertificadoXml gravado = new CertificadoXml(LIB, 7L, false, "SunPKCS11-SmartCard", true);
        gravado.setLabel("TOKEN DESCONECTADO");
        RepositorioDeCertificado.armazenarInformacoesCertificado("789", gravado);
        assertEquals(7L, RepositorioDeCertificado.obterInformacoesCertificado("789").getSlot());
    }

    @Test
    void certificadoSemOtherNameNaoTemCnpjNemCpf() throws Exception {
        CertificateExtra extra = new CertificateExtra(certificado("SEM CNPJ", null, 10));
        assertNull(extra.getOID_2_16_76_1_3_3());
        assertNull(extra.getOID_2_16_76_1_3_1());
    }

    /**
     * A terminal factory whose only reader always reports a card present, and whose connect
     * throws, so the code under test must not open the card. It is public static with a
     * one-argument constructor so that TerminalFactory can create it by class name through the
     * provider.
     */
    public static class LeitoraComCartao extends TerminalFactorySpi {
        public LeitoraComCartao(Object parametros) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            CardTerminal leitora = new CardTerminal() {
                public String getName() { return "leitora com cartão"; }
                public Card connect(String protocolo) { throw new UnsupportedOperationException(); }
                public boolean isCardPresent() { return true; }
                public boolean waitForCardPresent(long timeout) { return true; }
                public boolean waitForCardAbsent(long timeout) { return false; }
            };
            return new CardTerminals() {
                public List<CardTerminal> list(State estado) { return Collections.singletonList(leitora); }
                public boolean waitForChange(long timeout) { return false; }
            };
        }
    }

    /**
     * Every key entry uses the shared private key and the same password as the store.
     */
    static void guardar(KeyStore loja, String alias, X509Certificate certificado) throws Exception {
        loja.setKeyEntry(alias, par.getPrivate(), "peldedex".toCharArray(), new Certificate[] {certificado});
    }

    /** Self-signed, valid until dias from now; the CNPJ in the ICP-Brasil otherName, or only a DNS name. */
    @SuppressWarnings("deprecation")
    static X509Certificate certificado(String cn, String cnpj, int dias) throws Exception {
        X509V3CertificateGenerator gerador = new X509V3CertificateGenerator();
        // The CN is the name alone, or the name and the CNPJ separated by a colon.
        X500Principal nome = new X500Principal("CN=" + cn + (cnpj == null ? "" : ":" + cnpj));
        // Using nanoTime as the serial keeps serials distinct within one run.
        gerador.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gerador.setIssuerDN(nome);
        gerador.setSubjectDN(nome);
        // Starting one day in the past makes the certificate valid at once.
        gerador.setNotBefore(new Date(System.currentTimeMillis() - DIA));
        gerador.setNotAfter(new Date(System.currentTimeMillis() + dias * DIA));
        gerador.setPublicKey(par.getPublic());
        gerador.setSignatureAlgorithm("SHA256withRSA");
        // The CNPJ is stored as ISO-8859-1 bytes in an OCTET STRING under the otherName OID, and
        // without a CNPJ a DNS name keeps the extension present.
        GeneralName san = cnpj == null ? new GeneralName(GeneralName.dNSName, "sem-cnpj.example")
                : new GeneralName(GeneralName.otherName, new OtherName(new ASN1ObjectIdentifier("2.16.76.1.3.3"), new DEROctetString(cnpj.getBytes("ISO-8859-1"))));
        gerador.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
        return gerador.generate(par.getPrivate());
    }
}
