// Stand-in for the Peldedex server (the MCC's urlBase, http://127.0.0.1:8085 here): the
// /services/rs/sefaz/* protocol that PeldedexConnection, PeldedexXml, ConsultaAutomaticaManager
// and the updater (RequisicaoDeAtualizacao, ParserXmlResposta) use, the web page's part that
// issues the peldedex: links (/pagina/consulta, /pagina/instalacao), and a plain-text state
// page (/estado). Transactions are kept in memory per id; each step's XML for SEFAZ is built
// from the transaction and from the SEFAZ reply the MCC hands back in /processar.
package stubs.peldedex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PeldedexServer {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    static final String CTE = "http://www.portalfiscal.inf.br/cte";
    static final String API = "/services/rs/sefaz/";
    static final List<String> EVENTOS = List.of("nfeRecepcaoEvento_ciencia", "nfeRecepcaoEvento_confirmacao",
            "nfeRecepcaoEvento_desconhecimento", "nfeRecepcaoEvento_naorealizada");
    static final List<String> SERVICOS = Stream.concat(
            Stream.of("nfeDistDFeInteresse", "cteDistDFeInteresse", "nfeDownloadNF"), EVENTOS.stream()).collect(Collectors.toList());
    static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** One transaction: the service it runs, where it is, and what came back at each step. */
    static class Transacao {
        String id, cnpj, tenant, servico, origem, ultNSU = "000000000000000", falha;
        List<String> chaves = new ArrayList<>();
        Long esperar;
        int passos;
        boolean iniciada, finalizada;
        String situacao = "criada";
        List<String> nsus = new ArrayList<>();
        List<String> historico = new ArrayList<>();
    }

    static class Instalacao {
        String hash, usuario, empresa;
        List<String> confirmacoes = new ArrayList<>();
    }

    final String base, sefaz;
    final Path ca, release;
    final int tempoDeEsperaAutomatica;
    final Properties empresas = new Properties();
    final Map<String, Transacao> transacoes = new LinkedHashMap<>();
    final Map<String, Instalacao> instalacoes = new LinkedHashMap<>();
    final Map<String, String> ultimoNsuPorCnpj = new HashMap<>();
    final Map<String, List<String>> chavesPorCnpj = new HashMap<>();
    final List<String> ocorrencias = new ArrayList<>();
    int proximoId = 1;

    PeldedexServer(int porta, String sefaz, Path dados, Path ca, Path release, int espera) throws IOException {
        this.base = "http://127.0.0.1:" + porta;
        this.sefaz = sefaz;
        this.ca = ca;
        this.release = release;
        this.tempoDeEsperaAutomatica = espera;
        try (InputStream in = Files.newInputStream(dados.resolve("empresas.properties"))) {
            empresas.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>(Map.of("--porta", "8085", "--sefaz", "https://127.0.0.1:8443",
                "--dados", "stubs/data/peldedex", "--ca", "stubs/work/ca.pem", "--espera", "1"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            a.put(args[i], args[i + 1]);
        }
        int porta = Integer.parseInt(a.get("--porta"));
        PeldedexServer s = new PeldedexServer(porta, a.get("--sefaz"), Paths.get(a.get("--dados")), Paths.get(a.get("--ca")),
                a.containsKey("--release") ? Paths.get(a.get("--release")).toAbsolutePath().normalize() : null,
                Integer.parseInt(a.get("--espera")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.createContext("/", s::atender);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("Peldedex stand-in em " + s.base + " (SEFAZ: " + s.sefaz + ", release: " + s.release + ")");
    }

    // ---------------------------------------------------------------- routing

    void atender(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getRawPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> corpo = post ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + (post ? " " + corpo.keySet() : ""));
            if (caminho.startsWith(API) && post && !"2.9".equals(corpo.get("versao_app"))) {
                ocorrencia("recusado " + caminho + ": versao_app=" + corpo.get("versao_app"));
                responder(ex, 200, resposta(5, "Versao do aplicativo nao suportada: " + corpo.get("versao_app"), null));
                return;
            }
            String[] p = caminho.split("/");
            if (caminho.equals("/estado")) {
                texto(ex, 200, estado());
            } else if (caminho.equals("/pagina/consulta")) {
                paginaConsulta(ex, query);
            } else if (caminho.equals("/pagina/instalacao")) {
                paginaInstalacao(ex, query);
            } else if (post && p.length == 9 && caminho.startsWith(API) && p[5].equals("id") && p[7].equals("hash")) {
                passo(ex, p[4], URLDecoder.decode(p[6], StandardCharsets.UTF_8), p[8], corpo);
            } else if (post && caminho.equals(API + "consulta")) {
                consulta(ex, corpo);
            } else if (post && caminho.equals(API + "confirmar-instalacao")) {
                confirmarInstalacao(ex, corpo);
            } else if (caminho.equals(API + "atualizar-truststore")) {
                String pem = Files.readString(ca);
                ocorrencia("truststore entregue (" + ca + ")");
                responder(ex, 200, resposta(0, "Truststore atualizado", Map.of("truststore", b64(pem))));
            } else if (caminho.equals(API + "atualizar-app/v1")) {
                listaDeAtualizacao(ex, query);
            } else if (caminho.startsWith("/atualizacao/") && release != null) {
                arquivoDeAtualizacao(ex, caminho.substring("/atualizacao/".length()));
            } else if (caminho.startsWith("/invalido/")) {
                texto(ex, 200, "Isto nao e uma resposta SOAP.");
            } else if (caminho.equals("/")) {
                texto(ex, 200, ajuda());
            } else {
                texto(ex, 404, "Caminho desconhecido: " + caminho);
            }
        } catch (Exception e) {
            e.printStackTrace();
            texto(ex, 500, "Erro no stand-in: " + e);
        }
    }

    String ajuda() {
        return "Peldedex stand-in (" + base + ")\n"
                + "GET /pagina/consulta?tenant=demo&cnpj=11222333000181&servico=nfeDistDFeInteresse[&tempoDeEspera=1][&loglevel=debug]\n"
                + "    [&chave=CHAVE[,CHAVE...]] (nfeDownloadNF, nfeRecepcaoEvento_*; default: last key learned for the CNPJ)\n"
                + "    [&ultNSU=N] [&esperar=ms] [&sefaz=https://127.0.0.1:9] [&falha=xml]\n"
                + "GET /pagina/instalacao?usuario=U&empresa=E[&invalido=1]\n"
                + "GET /estado\n"
                + "services: " + SERVICOS + "\n";
    }

    // ---------------------------------------------------------------- web page's part

    synchronized void paginaConsulta(HttpExchange ex, Map<String, String> q) throws IOException {
        String cnpj = q.getOrDefault("cnpj", ""), tenant = q.getOrDefault("tenant", "");
        String servico = q.getOrDefault("servico", "nfeDistDFeInteresse");
        if (!tenant.equals(empresas.getProperty(cnpj))) {
            texto(ex, 404, "Empresa " + cnpj + " nao encontrada para o tenant " + tenant + "\n");
            return;
        }
        if (!SERVICOS.contains(servico)) {
            texto(ex, 400, "Servico desconhecido: " + servico + "; use um de " + SERVICOS + "\n");
            return;
        }
        Transacao t = novaTransacao(cnpj, tenant, servico, "pagina");
        if (q.containsKey("ultNSU")) {
            t.ultNSU = nsu(Long.parseLong(q.get("ultNSU")));
        }
        if (servico.equals("nfeDownloadNF") || EVENTOS.contains(servico)) {
            String chaves = q.get("chave");
            List<String> aprendidas = chavesPorCnpj.getOrDefault(cnpj, List.of());
            if (chaves == null && !aprendidas.isEmpty()) {
                chaves = aprendidas.get(aprendidas.size() - 1);
            }
            if (chaves == null) {
                transacoes.remove(t.id);
                texto(ex, 400, "Informe chave=<chave de acesso> (nenhuma NF-e conhecida ainda para " + cnpj + ")\n");
                return;
            }
            t.chaves = Arrays.asList(chaves.split(","));
        }
        t.esperar = q.containsKey("esperar") ? Long.valueOf(q.get("esperar")) : null;
        t.falha = q.get("falha");
        Map<String, String> link = new LinkedHashMap<>();
        link.put("id", t.id);
        link.put("cnpj", cnpj);
        link.put("tenant", tenant);
        link.put("urlBase", base);
        for (String k : List.of("tempoDeEspera", "loglevel")) {
            if (q.containsKey(k)) {
                link.put(k, q.get(k));
            }
        }
        t.historico.add("link emitido pela pagina: " + link + " com os servicos em " + q.getOrDefault("sefaz", sefaz));
        urlsDeServico(link, q.getOrDefault("sefaz", sefaz));
        texto(ex, 200, peldedexLink(link));
    }

    synchronized void paginaInstalacao(HttpExchange ex, Map<String, String> q) throws IOException {
        byte[] r = new byte[16];
        new SecureRandom().nextBytes(r);
        Instalacao i = new Instalacao();
        i.hash = hex(r);
        i.usuario = q.get("usuario");
        i.empresa = q.get("empresa");
        if (i.usuario == null && i.empresa == null) {
            texto(ex, 400, "Informe usuario e/ou empresa\n");
            return;
        }
        if (q.containsKey("invalido")) {
            ocorrencia("link de instalacao com hash nao emitido: " + i.hash);
        } else {
            instalacoes.put(i.hash, i);
        }
        Map<String, String> link = new LinkedHashMap<>();
        if (i.usuario != null) {
            link.put("usuario", i.usuario);
        }
        if (i.empresa != null) {
            link.put("empresa", i.empresa);
        }
        link.put("hash", i.hash);
        link.put("urlBase", base);
        texto(ex, 200, peldedexLink(link));
    }

    void urlsDeServico(Map<String, String> link, String sefazBase) {
        link.put("nfeDistDFeInteresse", sefazBase + "/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx");
        link.put("cteDistDFeInteresse", sefazBase + "/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx");
        link.put("nfeDownloadNF", sefazBase + "/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx");
        link.put("nfeRecepcaoEvento", sefazBase + "/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
        for (String e : EVENTOS) {
            link.put(e, sefazBase + "/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");
        }
    }

    static String peldedexLink(Map<String, String> parametros) {
        String texto = parametros.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return "peldedex:" + b64(texto);
    }

    Transacao novaTransacao(String cnpj, String tenant, String servico, String origem) {
        Transacao t = new Transacao();
        t.id = String.valueOf(proximoId++);
        t.cnpj = cnpj;
        t.tenant = tenant;
        t.servico = servico;
        t.origem = origem;
        transacoes.put(t.id, t);
        return t;
    }

    // ---------------------------------------------------------------- MCC protocol

    synchronized void consulta(HttpExchange ex, Map<String, String> f) throws IOException {
        String cnpj = f.getOrDefault("cnpj", ""), tenant = f.getOrDefault("tenant", "");
        if (!tenant.equals(empresas.getProperty(cnpj))) {
            ocorrencia("consulta recusada: tenant=" + tenant + " cnpj=" + cnpj);
            responder(ex, 404, resposta(404, "Empresa " + cnpj + " nao encontrada para o tenant " + tenant, null));
            return;
        }
        Transacao t = novaTransacao(cnpj, tenant, "nfeDistDFeInteresse", "consulta automatica");
        t.ultNSU = ultimoNsuPorCnpj.getOrDefault(cnpj, t.ultNSU);
        Map<String, String> link = new LinkedHashMap<>();
        link.put("id", t.id);
        link.put("cnpj", cnpj);
        link.put("tenant", tenant);
        link.put("urlBase", base);
        link.put("consultaAutomatica", "true");
        link.put("tempoDeEspera", String.valueOf(tempoDeEsperaAutomatica));
        urlsDeServico(link, sefaz);
        t.historico.add("link emitido por /consulta a partir do NSU " + t.ultNSU);
        texto(ex, 200, peldedexLink(link));
    }

    synchronized void confirmarInstalacao(HttpExchange ex, Map<String, String> f) throws IOException {
        Instalacao i = instalacoes.get(f.getOrDefault("hash", ""));
        boolean ok = i != null && (f.get("usuario") != null || f.get("empresa") != null)
                && (f.get("usuario") == null || f.get("usuario").equals(i.usuario))
                && (f.get("empresa") == null || f.get("empresa").equals(i.empresa));
        if (ok) {
            i.confirmacoes.add(agora());
            responder(ex, 200, resposta(0, "Instalacao confirmada", null));
        } else {
            ocorrencia("instalacao recusada: hash=" + f.get("hash") + " usuario=" + f.get("usuario") + " empresa=" + f.get("empresa"));
            responder(ex, 200, resposta(1, "Hash de instalacao nao reconhecido", null));
        }
    }

    synchronized void passo(HttpExchange ex, String acao, String id, String hash, Map<String, String> f) throws Exception {
        Transacao t = transacoes.get(id);
        if (t == null || !sha256(id.getBytes(StandardCharsets.UTF_8)).equals(hash)) {
            String motivo = t == null ? "Transacao " + id + " nao encontrada" : "Hash invalido para a transacao " + id;
            ocorrencia(acao + " recusado: " + motivo + (acao.equals("erro") ? " (erro " + f.get("erro") + ": " + f.get("mensagem") + ")" : ""));
            if (t != null) {
                t.historico.add(acao + " recusado: hash invalido " + hash);
            }
            responder(ex, 200, resposta(t == null ? 2 : 1, motivo, null));
            return;
        }
        switch (acao) {
            case "iniciar":
                if (t.finalizada) {
                    responder(ex, 200, resposta(3, "Transacao " + id + " ja finalizada", null));
                    return;
                }
                t.iniciada = true;
                t.situacao = "em andamento";
                t.historico.add("iniciar: alias_certificado(sha1)=" + f.get("alias_certificado") + " data_expiracao=" + f.get("data_expiracao"));
                responder(ex, 200, proximoPasso(t, "Transacao iniciada"));
                break;
            case "processar":
                if (t.finalizada || !t.iniciada) {
                    responder(ex, 200, resposta(3, "Transacao " + id + (t.finalizada ? " ja finalizada" : " nao iniciada"), Map.of("transacao", id)));
                    return;
                }
                processar(ex, t, f);
                break;
            case "erro":
                t.historico.add("erro reportado " + f.get("erro") + ": " + f.get("mensagem"));
                t.situacao = "erro " + f.get("erro");
                t.finalizada = true;
                responder(ex, 200, resposta(0, "Erro registrado", Map.of("transacao", id)));
                break;
            default:
                responder(ex, 404, resposta(404, "Acao desconhecida: " + acao, null));
        }
    }

    void processar(HttpExchange ex, Transacao t, Map<String, String> f) throws IOException {
        Document sefazXml;
        try {
            sefazXml = parse(new String(Base64.getMimeDecoder().decode(f.getOrDefault("xml", "")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            t.historico.add("processar: xml da SEFAZ ilegivel (" + e.getMessage() + ")");
            responder(ex, 200, resposta(4, "XML da SEFAZ invalido", Map.of("transacao", t.id)));
            return;
        }
        String cStat = texto(sefazXml.getDocumentElement(), "cStat"), xMotivo = texto(sefazXml.getDocumentElement(), "xMotivo");
        String linha = "passo " + t.passos + " SEFAZ " + cStat + " " + xMotivo;
        if (!String.valueOf(cStat).equals(f.get("erro")) || !String.valueOf(xMotivo).equals(f.get("mensagem"))) {
            linha += " (o MCC informou erro=" + f.get("erro") + " mensagem=" + f.get("mensagem") + ")";
        }
        boolean continuar = false;
        if (t.servico.endsWith("DistDFeInteresse") || t.servico.equals("nfeDownloadNF")) {
            List<String> docs = new ArrayList<>();
            for (Element d : elementos(sefazXml.getDocumentElement(), "docZip")) {
                docs.add(documento(t, d));
            }
            String ult = texto(sefazXml.getDocumentElement(), "ultNSU"), max = texto(sefazXml.getDocumentElement(), "maxNSU");
            linha += "; documentos: " + docs.size() + (docs.isEmpty() ? "" : " " + docs) + "; ultNSU=" + ult + " maxNSU=" + max;
            if (!t.servico.equals("nfeDownloadNF") && ult != null && ("138".equals(cStat) || "137".equals(cStat))) {
                t.ultNSU = ult;
                if (t.servico.equals("nfeDistDFeInteresse")) {
                    ultimoNsuPorCnpj.put(t.cnpj, ult);
                }
                continuar = "138".equals(cStat) && max != null && Long.parseLong(ult) < Long.parseLong(max);
            }
        } else {
            for (Element r : elementos(sefazXml.getDocumentElement(), "retEvento")) {
                linha += "; evento " + texto(r, "tpEvento") + " chave " + texto(r, "chNFe") + ": " + texto(r, "cStat") + " "
                        + texto(r, "xMotivo") + (texto(r, "nProt") != null ? " nProt " + texto(r, "nProt") : "");
            }
        }
        t.historico.add(linha);
        if (continuar) {
            responder(ex, 200, proximoPasso(t, "Proxima pagina"));
        } else {
            t.finalizada = true;
            t.situacao = "finalizada (SEFAZ " + cStat + ")";
            responder(ex, 200, resposta(0, "Transacao finalizada", Map.of("transacao", t.id, "finalizado", "true")));
        }
    }

    /** Records one docZip of a distribution reply: its NSU, schema and the key it carries. */
    String documento(Transacao t, Element docZip) {
        String nsu = docZip.getAttribute("NSU"), schema = docZip.getAttribute("schema");
        try {
            byte[] xml = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(docZip.getTextContent().trim()))).readAllBytes();
            Element raiz = parse(new String(xml, StandardCharsets.UTF_8)).getDocumentElement();
            String chave = texto(raiz, "chNFe") != null ? texto(raiz, "chNFe") : texto(raiz, "chCTe");
            if (chave != null && NFE.equals(raiz.getNamespaceURI())) {
                List<String> l = chavesPorCnpj.computeIfAbsent(t.cnpj, k -> new ArrayList<>());
                l.remove(chave);
                l.add(chave);
            }
            t.nsus.add(nsu);
            return "NSU " + nsu + " " + schema + " " + raiz.getLocalName() + " " + chave;
        } catch (Exception e) {
            return "NSU " + nsu + " " + schema + " ilegivel (" + e + ")";
        }
    }

    /** The reply that hands the MCC the next XML to send to SEFAZ. */
    String proximoPasso(Transacao t, String mensagem) {
        t.passos++;
        String xml = xmlParaSefaz(t);
        t.historico.add("passo " + t.passos + " enviado (" + t.servico + "): " + ("xml".equals(t.falha) ? "texto que nao e XML (falha=xml)" : xml));
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("transacao", t.id);
        campos.put("servico", t.servico);
        campos.put("uf", "35");
        campos.put("xml", b64("xml".equals(t.falha) ? "isto nao e um XML <" : xml));
        campos.put("finalizado", "false");
        if (t.esperar != null) {
            campos.put("esperar", String.valueOf(t.esperar));
        }
        return resposta(0, mensagem, campos);
    }

    /** What the NF-e / CT-e schemas put in each message (versions: distDFeInt 1.01/1.00, envEvento 1.00). */
    String xmlParaSefaz(Transacao t) {
        switch (t.servico) {
            case "nfeDistDFeInteresse":
            case "cteDistDFeInteresse":
                boolean nfe = t.servico.startsWith("nfe");
                return "<distDFeInt xmlns=\"" + (nfe ? NFE : CTE) + "\" versao=\"" + (nfe ? "1.01" : "1.00") + "\"><tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>"
                        + t.cnpj + "</CNPJ><distNSU><ultNSU>" + t.ultNSU + "</ultNSU></distNSU></distDFeInt>";
            case "nfeDownloadNF":
                return "<distDFeInt xmlns=\"" + NFE + "\" versao=\"1.01\"><tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>" + t.cnpj
                        + "</CNPJ><consChNFe><chNFe>" + t.chaves.get(0) + "</chNFe></consChNFe></distDFeInt>";
            default:
                String[][] tipos = {{"ciencia", "210210", "Ciencia da Operacao"}, {"confirmacao", "210200", "Confirmacao da Operacao"},
                    {"desconhecimento", "210220", "Desconhecimento da Operacao"}, {"naorealizada", "210240", "Operacao nao Realizada"}};
                String[] tipo = Arrays.stream(tipos).filter(x -> t.servico.endsWith("_" + x[0])).findFirst().get();
                StringBuilder s = new StringBuilder("<envEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + t.id + "</idLote>");
                for (String chave : t.chaves) {
                    s.append("<evento versao=\"1.00\"><infEvento Id=\"ID").append(tipo[1]).append(chave).append("01\"><cOrgao>91</cOrgao><tpAmb>2</tpAmb><CNPJ>")
                            .append(t.cnpj).append("</CNPJ><chNFe>").append(chave).append("</chNFe><dhEvento>").append(agora())
                            .append("</dhEvento><tpEvento>").append(tipo[1]).append("</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>")
                            .append("<detEvento versao=\"1.00\"><descEvento>").append(tipo[2]).append("</descEvento>")
                            .append(tipo[0].equals("naorealizada") ? "<xJust>Operacao nao realizada conforme combinado com o fornecedor</xJust>" : "")
                            .append("</detEvento></infEvento></evento>");
                }
                return s.append("</envEvento>").toString();
        }
    }

    // ---------------------------------------------------------------- updater

    void listaDeAtualizacao(HttpExchange ex, Map<String, String> q) throws Exception {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><atualizacao><versao>")
                .append(esc(q.getOrDefault("versao", ""))).append("</versao><arquivos>");
        int n = 0;
        if (release != null) {
            List<Path> arquivos;
            try (Stream<Path> w = Files.walk(release)) {
                arquivos = w.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path a : arquivos) {
                String rel = release.relativize(a).toString().replace('\\', '/');
                String url = base + "/atualizacao/" + Arrays.stream(rel.split("/"))
                        .map(x -> URLEncoder.encode(x, StandardCharsets.UTF_8).replace("+", "%20")).collect(Collectors.joining("/"));
                s.append("<arquivo><dest>").append(esc(q.getOrDefault("prefixo", "") + rel)).append("</dest><url>").append(esc(url))
                        .append("</url><hash>").append(sha256(Files.readAllBytes(a))).append("</hash></arquivo>");
                n++;
            }
        }
        ocorrencia("atualizacao: lista pedida (versao=" + q.get("versao") + ", " + n + " arquivos)");
        responder(ex, 200, s.append("</arquivos></atualizacao>").toString());
    }

    void arquivoDeAtualizacao(HttpExchange ex, String rel) throws IOException {
        Path a = release.resolve(URLDecoder.decode(rel, StandardCharsets.UTF_8)).normalize();
        if (!a.startsWith(release) || !Files.isRegularFile(a)) {
            texto(ex, 404, "Arquivo nao encontrado\n");
            return;
        }
        ocorrencia("atualizacao: arquivo baixado " + release.relativize(a));
        byte[] b = Files.readAllBytes(a);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    // ---------------------------------------------------------------- state page

    synchronized String estado() {
        StringBuilder s = new StringBuilder("Peldedex stand-in: estado em " + agora() + "\n\n");
        for (Transacao t : transacoes.values()) {
            s.append("transacao ").append(t.id).append(" cnpj=").append(t.cnpj).append(" tenant=").append(t.tenant)
                    .append(" servico=").append(t.servico).append(" origem=").append(t.origem)
                    .append(t.chaves.isEmpty() ? "" : " chaves=" + t.chaves).append(" situacao=").append(t.situacao)
                    .append(" documentos=").append(t.nsus.size()).append(t.nsus.isEmpty() ? "" : " NSUs=" + t.nsus).append('\n');
            for (String h : t.historico) {
                s.append("    ").append(h).append('\n');
            }
        }
        for (Instalacao i : instalacoes.values()) {
            s.append("instalacao hash=").append(i.hash).append(" usuario=").append(i.usuario).append(" empresa=").append(i.empresa)
                    .append(" confirmada=").append(i.confirmacoes.isEmpty() ? "nao" : i.confirmacoes.size() + "x " + i.confirmacoes).append('\n');
        }
        for (String o : ocorrencias) {
            s.append("ocorrencia ").append(o).append('\n');
        }
        return s.toString();
    }

    synchronized void ocorrencia(String o) {
        ocorrencias.add(agora() + " " + o);
    }

    // ---------------------------------------------------------------- helpers

    /** The reply format PeldedexXml reads: exactly one erro and one mensagem, then optional fields. */
    static String resposta(int erro, String mensagem, Map<String, String> campos) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><resposta><erro>" + erro + "</erro><mensagem>" + esc(mensagem) + "</mensagem>");
        if (campos != null) {
            campos.forEach((k, v) -> s.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
        }
        return s.append("</resposta>").toString();
    }

    static void responder(HttpExchange ex, int status, String xml) throws IOException {
        enviar(ex, status, "application/xml; charset=UTF-8", xml);
    }

    static void texto(HttpExchange ex, int status, String t) throws IOException {
        enviar(ex, status, "text/plain; charset=UTF-8", t);
    }

    static void enviar(HttpExchange ex, int status, String tipo, String corpo) throws IOException {
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String par : s.split("&")) {
                int i = par.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static List<Element> elementos(Element e, String nome) {
        NodeList l = e.getElementsByTagNameNS("*", nome);
        List<Element> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++) {
            r.add((Element) l.item(i));
        }
        return r;
    }

    /** Text of the first descendant (or the element itself) with that local name; null when absent. */
    static String texto(Element e, String nome) {
        if (nome.equals(e.getLocalName())) {
            return e.getTextContent();
        }
        List<Element> l = elementos(e, nome);
        return l.isEmpty() ? null : l.get(0).getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String nsu(long n) {
        return String.format("%015d", n);
    }

    static String sha256(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String agora() {
        return OffsetDateTime.now(ZoneOffset.ofHours(-3)).withNano(0).format(HORA);
    }

    static void log(String s) {
        System.out.println(agora() + " " + s);
    }
}
