/*
 * Turns the update server's XML response into a list of ArquivoParaDownload. Each entry comes from
 * the dest, url and hash text of one child element of the single "arquivos" element. parse sets up
 * a DOM parser that rejects DOCTYPE declarations and passes the document to analisarXMLDocumento,
 * which uses getValorTag to find the list.
 */
package com.peldedex.dfe.model;

import com.peldedex.dfe.atualizador.Constantes;
import com.peldedex.dfe.util.PeldedexLogger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParserXmlResposta {
    private static Logger LOGGER = PeldedexLogger.instance();
    
    /**
     * Any failure ends in a log entry and a null return. This covers null content, a DOCTYPE,
     * malformed XML, a missing or repeated "arquivos" element, or a child without one of the three
     * tags.
     */
    public static List<ArquivoParaDownload> parse(String content) {
        
        Document doc;
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        try {
            // bloqueia DOCTYPE para evitar entidades externas
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            
            return analisarXMLDocumento(doc);
        } catch (SAXException ex) {
            LOGGER.fine("Documento não é um XML!");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Erro ao fazer parse do XML. Erro: ", ex);
        }

        return null;
    }
    
    /**
     * Only element children become entries, so whitespace text nodes are skipped. If "arquivos" is
     * missing, getValorTag returns null and getChildNodes throws, which parse catches.
     */
    private static List<ArquivoParaDownload> analisarXMLDocumento(Document doc) throws Exception {
        Node filesTag = getValorTag(Constantes.TAGNAME_ARQUIVOS, doc);
        NodeList nodeFiles = filesTag.getChildNodes();
        
        List<ArquivoParaDownload> responseFiles = new ArrayList<>();
        if (nodeFiles != null && nodeFiles.getLength() > 0) {
            // intera sobre os childs do node
            for (int i = 0; i < nodeFiles.getLength(); i++) {
                // verifica se eh um elemento
                if (nodeFiles.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) nodeFiles.item(i);

                    ArquivoParaDownload xml = new ArquivoParaDownload();

                    // Takes the first matching descendant for each tag. A missing tag makes
                    // item(0) null, and that aborts the whole parse, not just this entry.
                    xml.setDest(el.getElementsByTagName(Constantes.TAGNAME_DEST).item(0)
                            .getTextContent());
                    xml.setUrl(el.getElementsByTagName(Constantes.TAGNAME_URL).item(0)
                            .getTextContent());
                    xml.setHash(el.getElementsByTagName(Constantes.TAGNAME_HASH).item(0)
                            .getTextContent());

                    responseFiles.add(xml);
                }
            }
        }
        return responseFiles;
    }

    /**
     * Returns null for zero matches and the node for exactly one. Two or more matches throw.
     */
    private static Node getValorTag(String tagName, Document document) throws Exception {
        NodeList nodeList = document.getElementsByTagName(tagName);

        if (nodeList.getLength() == 0) {
            return null;
        }

        if (nodeList.getLength() != 1) {
            throw new Exception("Xml contem mais de um elemento com a tagName " + tagName);
        }

        return nodeList.item(0);
    }
}
