/*
 * Converts XML between text and DOM and adds enveloped XML signatures made with a certificate's
 * key. assinar finds every element with the given tag, picks that element's first child carrying
 * an Id attribute and signs the child by reference, placing the Signature inside the tagged
 * element. The certificate from getConteudo goes into KeyInfo, and the key from getPrivateKey does
 * the signing.
 */
package com.peldedex.dfe.model;

import com.peldedex.dfe.exception.DocumentoNaoPossuiElementosParaAssinarException;
import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Leitura, escrita e assinatura de documentos XML
 */
public class XmlDocument {

    /**
     * Inclusive canonicalization URI, applied as the second transform after the enveloped one.
     */
    private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    public static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // bloqueia DOCTYPE para evitar entidades externas
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static String toString(Document doc) {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // Serialization failures surface as an unchecked IllegalStateException that wraps the
            // cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Assina cada elemento com o nome da tag sobre o filho que possui o atributo Id, com a
     * assinatura incluída no próprio elemento.
     */
    public static Document assinar(Document xml, String tag, CertificadoPeldedex certificado)
            throws DocumentoNaoPossuiElementosParaAssinarException, GeneralSecurityException, MarshalException, XMLSignatureException {
        // getElementsByTagName matches the full tag name, prefix included. A null document or no
        // match raises DocumentoNaoPossuiElementosParaAssinarException.
        NodeList elementos = xml == null ? null : xml.getElementsByTagName(tag);
        if (elementos == null || elementos.getLength() == 0) {
            throw new DocumentoNaoPossuiElementosParaAssinarException();
        }

        XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
        // The transform list and the KeyInfo are built once and shared by every reference. The
        // enveloped transform runs first, so the Signature being written is left out of the
        // digest; canonicalization then normalizes what remains.
        List<Transform> transformacoes = new ArrayList<>();
        transformacoes.add(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transformacoes.add(fabrica.newTransform(C14N, (TransformParameterSpec) null));
        KeyInfoFactory keyInfoFactory = fabrica.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificado.getConteudo()))));

        for (int i = 0; i < elementos.getLength(); i++) {
            Element elemento = (Element) elementos.item(i);
            Element assinado = obterElementoComId(elemento);
            // Elements with no child holding Id are skipped silently, so the document can come
            // back with fewer signatures than matched elements, or with none.
            if (assinado == null) {
                continue;
            }
            // Registers Id as an ID attribute so the reference URI below can be resolved to this
            // element when the digest is computed.
            assinado.setIdAttribute("Id", true);
            // Example: a child with Id="NFe1" gives the reference URI "#NFe1", which is digested
            // with SHA-1.
            Reference referencia = fabrica.newReference("#" + assinado.getAttribute("Id"),
                    fabrica.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
            SignedInfo signedInfo = fabrica.newSignedInfo(
                    fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                    Collections.singletonList(referencia));
            // The signing context's parent is the tagged element, so the Signature is appended as
            // that element's last child, beside the signed child rather than inside it.
            fabrica.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(certificado.getPrivateKey(), elemento));
        }
        // The same document instance is returned, changed in place.
        return xml;
    }

    private static Element obterElementoComId(Element elemento) {
        // Looks only at direct children and returns the first element with an Id attribute; text
        // nodes and other nodes are passed over.
        for (Node filho = elemento.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho instanceof Element && ((Element) filho).hasAttribute("Id")) {
                return (Element) filho;
            }
        }
        return null;
    }
}
