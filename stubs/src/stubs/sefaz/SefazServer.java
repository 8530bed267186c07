// Stand-in for the SEFAZ web services the MCC calls (WebServiceSefaz, wsdl/*): HTTPS on
// 127.0.0.1:8443 that asks for the client certificate (trusting the test CA), SOAP 1.2 posts to
// NFeDistribuicaoDFe (distDFeInt: distNSU, consNSU, consChNFe), CTeDistribuicaoDFe (distDFeInt)
// and NFeRecepcaoEvento4 (envEvento, signatures checked). Documents come from
// stubs/data/sefaz/<CNPJ>.xml (NSU = position); the CNPJ root must be the client certificate's
// (its ICP-Brasil otherName 2.16.76.1.3.3, read with plain DER).
package stubs.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SefazServer {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    static final String CTE = "http://www.portalfiscal.inf.br/cte";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String WS_NFE_DIST = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";
    static final String WS_CTE_DIST = "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";
    static final String WS_EVENTO = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4";
    static final byte[] OID_CNPJ = {0x60, 0x4C, 0x01, 0x03, 0x03}; // 2.16.76.1.3.3
    static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    final Path dados;
    /**
     * Number of documents in each distNSU answer, 2 by default, whereas the real
     * NFeDistribuicaoDFe returns up to 50 per call.
     */
    final int pagina;
    final X509Certificate ca;
    /**
     * Registered events live only in memory for one run, so a restart forgets them and duplicates
     * are caught only within a run; the real service keeps registered events.
     */
    final Set<String> eventosRegistrados = new HashSet<>();
    long protocolo = 891000000000000L;

    SefazServer(Path dados, int pagina, X509Certificate ca) {
        this.dados = dados;
        this.pagina = pagina;
        this.ca = ca;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>(Map.of("--porta", "8443", "--p12", "stubs/work/sefaz.p12", "--senha", "peldedex",
                "--ca", "stubs/work/ca.pem", "--dados", "stubs/data/sefaz", "--pagina", "2"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            a.put(args[i], args[i + 1]);
        }
        char[] senha = a.get("--senha").toCharArray();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(a.get("--p12")))) {
            p12.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(p12, senha);
        KeyStore confiaveis = KeyStore.getInstance("PKCS12");
        confiaveis.load(null, null);
        X509Certificate primeiro = null;
        try (InputStream in = Files.newInputStream(Paths.get(a.get("--ca")))) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                confiaveis.setCertificateEntry("ca" + confiaveis.size(), c);
                primeiro = primeiro == null ? (X509Certificate) c : primeiro;
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiaveis);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        int porta = Integer.parseInt(a.get("--porta"));
        SefazServer s = new SefazServer(Paths.get(a.get("--dados")), Integer.parseInt(a.get("--pagina")), primeiro);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        https.createContext("/", s::atender);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        System.out.println("SEFAZ stand-in em https://127.0.0.1:" + porta + " (dados: " + s.dados + ", pagina: " + s.pagina + ")");
    }

    void atender(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        try {
            X509Certificate cliente = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            String cnpjCert = cnpjDoCertificado(cliente);
            log(ex.getRequestMethod() + " " + caminho + " cliente=" + cliente.getSubjectX500Principal() + " cnpj=" + cnpjCert);
            if (!ex.getRequestMethod().equals("POST")) {
                soap(ex, 405, falha("Sender", "Use POST com um envelope SOAP 1.2"));
                return;
            }
            Document envelope = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element raiz = envelope.getDocumentElement();
            if (!SOAP12.equals(raiz.getNamespaceURI()) || !"Envelope".equals(raiz.getLocalName())) {
                soap(ex, 500, falha("VersionMismatch", "Esperado envelope SOAP 1.2"));
                return;
            }
            Element corpo = filho(raiz, SOAP12, "Body");
            Element op = corpo == null ? null : primeiroFilho(corpo);
            String resposta = null;
            if (caminho.equals("/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx") && eh(op, WS_NFE_DIST, "nfeDistDFeInteresse")) {
                Element msg = primeiroFilho(filho(op, WS_NFE_DIST, "nfeDadosMsg"));
                if (eh(msg, NFE, "distDFeInt")) {
                    resposta = "<nfeDistDFeInteresseResponse xmlns=\"" + WS_NFE_DIST + "\"><nfeDistDFeInteresseResult>"
                            + distribuicao(msg, "nfe", cnpjCert) + "</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>";
                }
            } else if (caminho.equals("/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx") && eh(op, WS_CTE_DIST, "cteDistDFeInteresse")) {
                Element msg = primeiroFilho(filho(op, WS_CTE_DIST, "cteDadosMsg"));
                if (eh(msg, CTE, "distDFeInt")) {
                    resposta = "<cteDistDFeInteresseResponse xmlns=\"" + WS_CTE_DIST + "\"><cteDistDFeInteresseResult>"
                            + distribuicao(msg, "cte", cnpjCert) + "</cteDistDFeInteresseResult></cteDistDFeInteresseResponse>";
                }
            } else if (caminho.equals("/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx") && eh(op, WS_EVENTO, "nfeDadosMsg")) {
                Element msg = primeiroFilho(op);
                if (eh(msg, NFE, "envEvento")) {
                    resposta = "<nfeResultMsg xmlns=\"" + WS_EVENTO + "\">" + eventos(msg, cnpjCert) + "</nfeResultMsg>";
                }
            }
            if (resposta == null) {
                soap(ex, 500, falha("Sender", "Operacao ou mensagem nao reconhecida em " + caminho + ": "
                        + (op == null ? "corpo vazio" : "{" + op.getNamespaceURI() + "}" + op.getLocalName())));
                return;
            }
            soap(ex, 200, resposta);
        } catch (Exception e) {
            e.printStackTrace();
            soap(ex, 500, falha("Receiver", "Erro no stand-in: " + e));
        }
    }

    // ---------------------------------------------------------------- distribution

    String distribuicao(Element pedido, String tipo, String cnpjCert) throws Exception {
        String ns = tipo.equals("nfe") ? NFE : CTE, versao = tipo.equals("nfe") ? "1.01" : "1.00";
        String cnpj = texto(pedido, "CNPJ"), tpAmb = texto(pedido, "tpAmb");
        StringBuilder r = new StringBuilder("<retDistDFeInt xmlns=\"" + ns + "\" versao=\"" + versao + "\"><tpAmb>2</tpAmb><verAplic>STANDIN_1.0</verAplic>");
        List<Element> docs = documentos(cnpj, tipo);
        long max = docs.size();
        String ultPedido = texto(pedido, "ultNSU"), nsuPedido = texto(pedido, "NSU"), chave = texto(pedido, "chNFe");
        List<Integer> escolhidos = new ArrayList<>();
        String cStat;
        String xMotivo;
        if (cnpj == null || !cnpj.matches("\\d{14}") || (ultPedido == null && nsuPedido == null && chave == null)) {
            cStat = "215";
            xMotivo = "Rejeicao: Falha no schema XML";
        } else if (!"2".equals(tpAmb)) {
            cStat = "252";
            xMotivo = "Rejeicao: Ambiente informado diverge do Ambiente de recebimento";
        } else if (cnpjCert == null || !cnpj.substring(0, 8).equals(cnpjCert.substring(0, 8))) {
            cStat = "593";
            xMotivo = "Rejeicao: CNPJ-Base consultado difere do CNPJ-Base do Certificado Digital";
        } else if (chave != null) {
            for (int i = 0; i < docs.size(); i++) {
                if (escolhidos.isEmpty() && docs.get(i).getLocalName().equals("nfeProc") && chave.equals(texto(docs.get(i), "chNFe"))) {
                    escolhidos.add(i);
                }
            }
            cStat = escolhidos.isEmpty() ? "632" : "138";
            xMotivo = escolhidos.isEmpty() ? "Rejeicao: NF-e indisponivel para download" : "Documento localizado";
        } else {
            long inicio = ultPedido != null ? Long.parseLong(ultPedido) : Long.parseLong(nsuPedido) - 1;
            long fim = ultPedido != null ? Math.min(max, inicio + pagina) : Math.min(max, inicio + 1);
            for (long n = Math.max(1, inicio + 1); n <= fim; n++) {
                escolhidos.add((int) n - 1);
            }
            cStat = escolhidos.isEmpty() ? "137" : "138";
            xMotivo = escolhidos.isEmpty() ? "Nenhum documento localizado" : "Documento localizado";
        }
        r.append("<cStat>").append(cStat).append("</cStat><xMotivo>").append(xMotivo).append("</xMotivo><dhResp>").append(agora()).append("</dhResp>");
        if (cStat.equals("138") || cStat.equals("137")) {
            long ult = escolhidos.isEmpty() || chave != null ? max : escolhidos.get(escolhidos.size() - 1) + 1;
            r.append("<ultNSU>").append(nsu(ult)).append("</ultNSU><maxNSU>").append(nsu(max)).append("</maxNSU>");
        }
        if (!escolhidos.isEmpty()) {
            r.append("<loteDistDFeInt>");
            for (int i : escolhidos) {
                Element d = docs.get(i);
                r.append("<docZip NSU=\"").append(nsu(i + 1)).append("\" schema=\"").append(schema(d)).append("\">")
                        .append(gzipBase64(serializar(d))).append("</docZip>");
            }
            r.append("</loteDistDFeInt>");
        }
        log("  distribuicao " + tipo + " cnpj=" + cnpj + " cert=" + cnpjCert + " -> " + cStat + " NSUs " + escolhidos.stream().map(i -> i + 1).collect(Collectors.toList()));
        return r.append("</retDistDFeInt>").toString();
    }

    /** The documents of a CNPJ for NF-e or CT-e, in NSU order; none when the CNPJ has no data file. */
    List<Element> documentos(String cnpj, String tipo) throws Exception {
        List<Element> r = new ArrayList<>();
        Path f = cnpj == null ? null : dados.resolve(cnpj.replaceAll("\\D", "") + ".xml");
        if (f == null || !Files.isRegularFile(f)) {
            return r;
        }
        Element secao = filho(parse(Files.readString(f)).getDocumentElement(), null, tipo);
        for (Element e = primeiroFilho(secao); e != null; e = proximo(e)) {
            limparEspacos(e);
            r.add(e);
        }
        return r;
    }

    static String schema(Element d) {
        String nome = Map.of("nfeProc", "procNFe", "cteProc", "procCTe").getOrDefault(d.getLocalName(), d.getLocalName());
        return nome + "_v" + d.getAttribute("versao") + ".xsd";
    }

    // ---------------------------------------------------------------- events

    String eventos(Element envEvento, String cnpjCert) throws Exception {
        // The lote as a document of its own: the signatures were made over it outside the SOAP
        // envelope, so its namespaces must not be in scope (inclusive C14N).
        Document lote = parse(serializar(envEvento));
        List<Element> eventos = new ArrayList<>();
        for (Element e = primeiroFilho(lote.getDocumentElement()); e != null; e = proximo(e)) {
            if (eh(e, NFE, "evento")) {
                eventos.add(e);
            }
        }
        String idLote = texto(lote.getDocumentElement(), "idLote");
        StringBuilder r = new StringBuilder("<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + idLote
                + "</idLote><tpAmb>2</tpAmb><verAplic>STANDIN_1.0</verAplic><cOrgao>91</cOrgao>");
        // The lote is checked only for idLote and an event count of 1 to 20, not against the full
        // XML schema that the real service validates.
        if (eventos.isEmpty() || eventos.size() > 20 || idLote == null) {
            log("  envEvento sem eventos validos -> 215");
            return r.append("<cStat>215</cStat><xMotivo>Rejeicao: Falha no schema XML</xMotivo></retEnvEvento>").toString();
        }
        r.append("<cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>");
        for (Element evento : eventos) {
            Element inf = filho(evento, NFE, "infEvento");
            String cnpj = texto(inf, "CNPJ"), chave = texto(inf, "chNFe"), tp = texto(inf, "tpEvento"), seq = texto(inf, "nSeqEvento");
            String cStat, xMotivo, nProt = null;
            String assinatura = assinatura(evento, inf);
            if (assinatura != null) {
                cStat = "297";
                xMotivo = "Rejeicao: Assinatura difere do calculado (" + assinatura + ")";
            } else if (cnpj == null || cnpjCert == null || !cnpj.startsWith(cnpjCert.substring(0, 8))) {
                cStat = "593";
                xMotivo = "Rejeicao: CNPJ-Base do autor do evento difere do CNPJ-Base do Certificado Digital";
            } else if (documentos(cnpj, "nfe").stream().noneMatch(d -> chave != null && chave.equals(texto(d, "chNFe")))) {
                cStat = "217";
                xMotivo = "Rejeicao: NF-e inexistente na base de dados da SEFAZ";
            } else if (!eventosRegistrados.add(chave + tp + seq)) {
                cStat = "573";
                xMotivo = "Rejeicao: Duplicidade de evento";
            } else {
                cStat = "135";
                xMotivo = "Evento registrado e vinculado a NF-e";
                nProt = String.valueOf(++protocolo);
            }
            log("  evento " + tp + " chave=" + chave + " cnpj=" + cnpj + " -> " + cStat + " " + xMotivo);
            r.append("<retEvento versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>STANDIN_1.0</verAplic><cOrgao>91</cOrgao><cStat>")
                    .append(cStat).append("</cStat><xMotivo>").append(esc(xMotivo)).append("</xMotivo><chNFe>").append(esc(String.valueOf(chave)))
                    .append("</chNFe><tpEvento>").append(esc(String.valueOf(tp))).append("</tpEvento><xEvento>").append(esc(String.valueOf(texto(inf, "descEvento"))))
                    .append("</xEvento><nSeqEvento>").append(esc(String.valueOf(seq))).append("</nSeqEvento><dhRegEvento>").append(agora()).append("</dhRegEvento>")
                    .append(nProt == null ? "" : "<nProt>" + nProt + "</nProt>").append("</infEvento></retEvento>");
        }
        return r.append("</retEnvEvento>").toString();
    }

    /** Checks the evento's enveloped XML-DSig over its infEvento; null when valid, else why not. */
    String assinatura(Element evento, Element inf) {
        Element sig = filho(evento, DSIG, "Signature");
        if (inf == null || sig == null) {
            return "evento sem assinatura";
        }
        try {
            inf.setIdAttribute("Id", true);
            X509Certificate[] assinante = new X509Certificate[1];
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
                    for (Object o : ki == null ? List.of() : ki.getContent()) {
                        if (o instanceof X509Data) {
                            for (Object x : ((X509Data) o).getContent()) {
                                if (x instanceof X509Certificate) {
                                    assinante[0] = (X509Certificate) x;
                                    Key k = assinante[0].getPublicKey();
                                    return () -> k;
                                }
                            }
                        }
                    }
                    throw new KeySelectorException("KeyInfo sem certificado X509");
                }
            }, sig);
            // Secure validation is turned off here, and below the signer is verified only as
            // signed directly by the first CA from --ca, without checking validity dates or
            // revocation as the real service does.
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            List<?> refs = s.getSignedInfo().getReferences();
            if (refs.size() != 1 || !("#" + inf.getAttribute("Id")).equals(((Reference) refs.get(0)).getURI())) {
                return "referencia nao aponta para o infEvento";
            }
            if (!s.validate(ctx)) {
                return "assinatura invalida";
            }
            if (ca != null) {
                assinante[0].verify(ca.getPublicKey());
            }
            return null;
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /** The CNPJ in the certificate's subjectAltName otherName 2.16.76.1.3.3, read with plain DER; null when absent. */
    static String cnpjDoCertificado(X509Certificate c) {
        try {
            Collection<List<?>> nomes = c.getSubjectAlternativeNames();
            for (List<?> nome : nomes == null ? List.<List<?>>of() : nomes) {
                if ((Integer) nome.get(0) != 0) {
                    continue;
                }
                byte[] der = (byte[]) nome.get(1);
                int[] externo = tlv(der, 0);            // otherName: SEQUENCE or [0] { type-id, [0] value }
                int[] oid = tlv(der, externo[1]);
                if (der[oid[0]] != 0x06 || !Arrays.equals(Arrays.copyOfRange(der, oid[1], oid[2]), OID_CNPJ)) {
                    continue;
                }
                int[] explicito = tlv(der, oid[2]);      // [0] EXPLICIT
                int[] valor = tlv(der, explicito[1]);    // OCTET STRING / UTF8String / PrintableString
                String texto = new String(der, valor[1], valor[2] - valor[1], StandardCharsets.UTF_8).replaceAll("\\D", "");
                return texto.length() >= 14 ? texto.substring(0, 14) : null;
            }
        } catch (Exception e) {
            log("  certificado sem CNPJ legivel: " + e);
        }
        return null;
    }

    /** One DER TLV at p: {tag position, content start, content end}. */
    static int[] tlv(byte[] d, int p) {
        int tamanho = d[p + 1] & 0xff, inicio = p + 2;
        if (tamanho > 0x80) {
            int n = tamanho & 0x7f;
            tamanho = 0;
            for (int i = 0; i < n; i++) {
                tamanho = (tamanho << 8) | (d[inicio + i] & 0xff);
            }
            inicio += n;
        }
        return new int[]{p, inicio, inicio + tamanho};
    }

    // ---------------------------------------------------------------- helpers

    static String falha(String codigo, String texto) {
        return "<soap12:Fault><soap12:Code><soap12:Value>soap12:" + codigo + "</soap12:Value></soap12:Code><soap12:Reason><soap12:Text xml:lang=\"pt-BR\">"
                + esc(texto) + "</soap12:Text></soap12:Reason></soap12:Fault>";
    }

    /** The result element is the Body's first child, with no whitespace anywhere (the MCC joins lines). */
    static void soap(HttpExchange ex, int status, String corpo) throws IOException {
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + SOAP12
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap12:Body>"
                + corpo + "</soap12:Body></soap12:Envelope>";
        byte[] b = env.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String serializar(Node n) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty("omit-xml-declaration", "yes");
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    static String gzipBase64(String xml) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(b)) {
            g.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    static void limparEspacos(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node proximo = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank() && n.getChildNodes().getLength() > 1) {
                n.removeChild(c);
            } else if (c.getNodeType() == Node.COMMENT_NODE) {
                n.removeChild(c);
            } else {
                limparEspacos(c);
            }
            c = proximo;
        }
    }

    static boolean eh(Element e, String ns, String nome) {
        return e != null && nome.equals(e.getLocalName()) && (ns == null ? e.getNamespaceURI() == null : ns.equals(e.getNamespaceURI()));
    }

    static Element primeiroFilho(Element e) {
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    static Element proximo(Element e) {
        for (Node c = e.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    static Element filho(Element e, String ns, String nome) {
        for (Element c = primeiroFilho(e); c != null; c = proximo(c)) {
            if (eh(c, ns, nome)) {
                return c;
            }
        }
        return null;
    }

    /** Text of the first descendant with that local name; null when absent. */
    static String texto(Element e, String nome) {
        if (e == null) {
            return null;
        }
        var l = e.getElementsByTagNameNS("*", nome);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String nsu(long n) {
        return String.format("%015d", n);
    }

    static String agora() {
        return OffsetDateTime.now(ZoneOffset.ofHours(-3)).withNano(0).format(HORA);
    }

    static void log(String s) {
        System.out.println(agora() + " " + s);
    }
}
