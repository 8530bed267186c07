/*
 * Reads a PEM certificate from the classpath and checks the CNPJ, name and CPF that
 * CertificateExtra extracts from it, along with the CN parsed by ICPBR_DN. It then checks the
 * SunPKCS11 configuration text that SmartCardConfigFactory builds with a slot and without one.
 */
package com.peldedex.dfe.certificado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldedex.dfe.certificado.keystore.SmartCardConfigFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificateExtraTest {

    @Test
    void leCnpjResponsavelECpfDoOtherNameIcpBrasil() throws Exception {
        X509Certificate certificado;
        try (InputStream in = getClass().getResourceAsStream("/certificado-icpbr.pem")) {
            certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        CertificateExtra extra = new CertificateExtra(certificado);

        assertEquals("11222333000181", extra.getOID_2_16_76_1_3_3().getCNPJ());
        assertEquals("MARIA DA SILVA", extra.getOID_2_16_76_1_3_2().getNome());
        assertEquals("12345678901", extra.getOID_2_16_76_1_3_1().getCPF());
        // The CN holds the company name and the CNPJ joined by a colon.
        assertEquals("EMPRESA TESTE LTDA:11222333000181", new ICPBR_DN(certificado.getSubjectDN().getName()).getProperty("CN"));
    }

    @Test
    void configuracaoSunPkcs11ComSlotESemSlot() throws Exception {
        // The configuration comes back as a stream of "key = value" lines, each ending in a
        // newline, and a null slot drops the slot line altogether.
        assertEquals("name = SmartCard\nlibrary = /usr/lib/libaetpkss.so\nslot = 2\n",
                texto(SmartCardConfigFactory.configuration("/usr/lib/libaetpkss.so", 2L)));
        assertEquals("name = SmartCard\nlibrary = /usr/lib/libaetpkss.so\n",
                texto(SmartCardConfigFactory.configuration("/usr/lib/libaetpkss.so", null)));
    }

    /**
     * Decodes the whole stream as UTF-8 so the result can be compared as text.
     */
    private static String texto(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
