/*
 * Reads the otherName entries of a certificate's subject alternative names into typed values, kept
 * by OID. The constructor decodes each entry as a sequence of an OID and a value, turns the value
 * into text with lerValor and passes both to OIDGeneric.getInstance. Entries whose OID that method
 * does not know are dropped, and a later entry with the same OID replaces an earlier one.
 */
package com.peldedex.dfe.certificado;

import com.peldedex.dfe.certificado.oid.OIDGeneric;
import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_1;
import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_2;
import com.peldedex.dfe.certificado.oid.OID_2_16_76_1_3_3;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Dados ICP-Brasil do subjectAlternativeNames (otherName) do certificado
 */
public class CertificateExtra {

    /**
     * Type code that getSubjectAlternativeNames puts first in each otherName entry; entries with
     * any other code are skipped.
     */
    private static final int OTHER_NAME = 0;

    private final Map<String, OIDGeneric> oids = new HashMap<>();

    public CertificateExtra(X509Certificate certificado) throws CertificateParsingException {
        Collection<List<?>> nomes = certificado.getSubjectAlternativeNames();
        // A certificate without the extension gives null here and leaves the map empty, so every
        // getter returns null.
        if (nomes == null) {
            return;
        }
        for (List<?> nome : nomes) {
            if (((Integer) nome.get(0)) != OTHER_NAME || !(nome.get(1) instanceof byte[])) {
                continue;
            }
            try {
                ASN1Sequence otherName = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray((byte[]) nome.get(1)));
                String oid = ASN1ObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId();
                OIDGeneric valor = OIDGeneric.getInstance(oid, lerValor(otherName.getObjectAt(1)));
                if (valor != null) {
                    oids.put(oid, valor);
                }
            } catch (Exception e) {
                // A decoding failure in any one entry aborts the whole constructor rather than
                // skipping that entry.
                throw new CertificateParsingException("Não foi possível ler o otherName do certificado", e);
            }
        }
    }

    private static String lerValor(ASN1Encodable valor) {
        // Unwraps any number of explicit tags before looking at the value.
        while (valor instanceof ASN1TaggedObject) {
            valor = ((ASN1TaggedObject) valor).getExplicitBaseObject();
        }
        if (valor instanceof ASN1OctetString) {
            // ISO-8859-1 turns each byte into exactly one character, so fixed character positions
            // read by the OID classes match the byte offsets of the value.
            return new String(((ASN1OctetString) valor).getOctets(), StandardCharsets.ISO_8859_1);
        }
        if (valor instanceof ASN1String) {
            return ((ASN1String) valor).getString();
        }
        return valor.toString();
    }

    public OID_2_16_76_1_3_1 getOID_2_16_76_1_3_1() {
        // The cast holds because getInstance creates this class for this OID; the result is null
        // when the certificate has no such entry.
        return (OID_2_16_76_1_3_1) oids.get(OID_2_16_76_1_3_1.OID);
    }

    public OID_2_16_76_1_3_2 getOID_2_16_76_1_3_2() {
        return (OID_2_16_76_1_3_2) oids.get(OID_2_16_76_1_3_2.OID);
    }

    public OID_2_16_76_1_3_3 getOID_2_16_76_1_3_3() {
        return (OID_2_16_76_1_3_3) oids.get(OID_2_16_76_1_3_3.OID);
    }
}
