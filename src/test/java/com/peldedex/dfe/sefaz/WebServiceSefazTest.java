/*
 * Moves user.home to a temp folder, fetches the truststore from the server set by
 * StandIns.peldedex() and loads a company certificate, all once for the class. The tests then send
 * SOAP requests through WebServiceSefaz.enviarRequisicao. They sign two events and alter one after
 * signing, then report the outcome back through PeldedexConnection. Other tests send an event
 * batch to the events URL, check that an unknown service name sends nothing, echo accented text
 * through a local server, and call limparXML by reflection.
 */
package com.peldedex.dfe.sefaz;

import static com.peldedex.dfe.StandIns.certificado;
import static com.peldedex.dfe.StandIns.get;
import static com.peldedex.dfe.StandIns.peldedex;
import static com.peldedex.dfe.StandIns.transacao;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldedex.dfe.app.PeldedexApp;
import com.peldedex.dfe.defaults.Constantes;
import com.peldedex.dfe.exception.DocumentoNaoPossuiElementosParaAssinarException;
import com.peldedex.dfe.model.TruststoreManager;
import com.peldedex.dfe.model.XmlDocument;
import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;
import com.peldedex.dfe.model.peldedex.PeldedexConnection;
import com.peldedex.dfe.model.peldedex.PeldedexXml;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Requests to the SEFAZ stand-in with the certificate of company 1, trusting the truststore the Peldedex stand-in hands out. */
class WebServiceSefazTest {

    /**
     * Two access keys sent together in one event request, joined by a comma in the link.
     */
    static final String K1 = "35240644555666000199550010000001011007998193", K2 = "35240698765432000198550010000001021008077389";

    @TempDir
    static Path home;
    static String userHome;
    static CertificadoPeldedex certificado;

    @BeforeAll
    static void truststore() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Constantes.ENDERECO_APP = peldedex();
        // The truststore must be saved before any HTTPS request below, and this assertion fails
        // the whole class if it is not.
        assertTrue(PeldedexConnection.atualizarTruststore());
        certificado = certificado("empresa um ltda:11222333000181");
    }

    @AfterAll
    static void restaurar() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void eventoAssinadoEAceitoEOAlteradoAposAssinarERecusadoEReportado() throws Exception {
        // The parsed link gives the transaction id and the URL of each service keyed by service
        // name.
        Map<String, Object> link = PeldedexApp.analisarParametros(
                get("/pagina/consulta?tenant=demo&cnpj=11222333000181&servico=nfeRecepcaoEvento_confirmacao&chave=" + K1 + "," + K2));
        String id = (String) link.get("id");
        // The first step returns the XML to sign, along with the service name and UF used for
        // sending.
        PeldedexXml passo = PeldedexConnection.iniciarSolicitacao(id, certificado.getAlias(), "2030-01-01");
        // A document with no evento elements makes assinar throw instead of returning it unsigned.
        assertThrows(DocumentoNaoPossuiElementosParaAssinarException.class,
                () -> XmlDocument.assinar(XmlDocument.parse("<distDFeInt><CNPJ>1</CNPJ></distDFeInt>"), "evento", certificado));

        Document xml = XmlDocument.assinar(passo.getXml(), "evento", certificado);
        // Changing the second event's dhEvento after signing breaks only its signature, so the
        // server accepts the first key (135) and rejects the second (297).
        xml.getElementsByTagName("dhEvento").item(1).setTextContent("2024-01-01T00:00:00-03:00");
        String resposta = WebServiceSefaz.enviarRequisicao(new URL((String) link.get(passo.getServico())), certificado,
                TruststoreManager.getNomeDoArquivoDeTruststore(), xml, passo.getServico(), passo.getUf());
        // The SEFAZ reply is sent back with a message and the code "128", after which
        // transacao(id) lists the outcome for each key.
        PeldedexConnection.processarSolicitacao(id, resposta, "Lote de Evento Processado", "128");

        assertTrue(transacao(id).contains("evento 210200 chave " + K1 + ": 135 Evento registrado"), transacao(id));
        assertTrue(transacao(id).contains("evento 210200 chave " + K2 + ": 297 Rejeicao: Assinatura difere"), transacao(id));
    }

    @Test
    void eventoSemSufixoVaiAoServicoDeEventosEServicoDesconhecidoNaoEEnviado() throws Exception {
        Map<String, Object> link = PeldedexApp.analisarParametros(get("/pagina/consulta?tenant=demo&cnpj=11222333000181&servico=nfeDistDFeInteresse"));
        URL eventos = new URL((String) link.get("nfeRecepcaoEvento"));
        Document lote = XmlDocument.parse("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote></envEvento>");
        String truststore = TruststoreManager.getNomeDoArquivoDeTruststore();

        String resposta = WebServiceSefaz.enviarRequisicao(eventos, certificado, truststore, lote, "nfeRecepcaoEvento", "35");
        // The returned text has a root element whose first child is retEnvEvento.
        assertEquals("retEnvEvento", XmlDocument.parse(resposta).getDocumentElement().getFirstChild().getLocalName());
        assertEquals("215", XmlDocument.parse(resposta).getElementsByTagName("cStat").item(0).getTextContent());
        // With a service name it does not handle, enviarRequisicao returns null.
        assertNull(WebServiceSefaz.enviarRequisicao(eventos, certificado, truststore, lote, "nfeConsultaCadastro", "35"));
    }

    @Test
    void textoAcentuadoVaiEVoltaEmUtf8() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> { // devolve o nfeDadosMsg recebido, lido e escrito em UTF-8
            // Both the request and the reply are handled as UTF-8, so any other charset on either
            // side would make the accented text fail the comparison below.
            String pedido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The slice from "<envEvento" to "</nfeDadosMsg>" relies on the request putting the
            // batch inside nfeDadosMsg.
            byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                    + pedido.substring(pedido.indexOf("<envEvento"), pedido.indexOf("</nfeDadosMsg>"))
                    + "</soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, b.length);
            troca.getResponseBody().write(b);
            troca.close();
        });
        servidor.start();
        try {
            Document lote = XmlDocument.parse("<envEvento><xJust>Operação não realizada: Água</xJust></envEvento>");
            String resposta = WebServiceSefaz.enviarRequisicao(new URL("http://127.0.0.1:" + servidor.getAddress().getPort()),
                    certificado, TruststoreManager.getNomeDoArquivoDeTruststore(), lote, "nfeRecepcaoEvento_naorealizada", "35");
            assertEquals("Operação não realizada: Água", XmlDocument.parse(resposta).getElementsByTagName("xJust").item(0).getTextContent());
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    void limparXmlTiraADeclaracaoEOsParesCrLf() throws Exception {
        // limparXML is private static, so it is reached by reflection and invoked with a null
        // target.
        Method limpar = WebServiceSefaz.class.getDeclaredMethod("limparXML", String.class);
        limpar.setAccessible(true);
        // The declaration is removed, each "\r\n" pair is removed, the lone "\n" is kept and the
        // trailing space goes, so "<a>\r\n\n<b/></a>\r\n " becomes "<a>\n<b/></a>".
        assertEquals("<a>\n<b/></a>", limpar.invoke(null, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<a>\r\n\n<b/></a>\r\n "));
        assertEquals("", limpar.invoke(null, ""));
        // The cast to Object passes null as the single argument instead of as a null argument
        // array, and the method returns null for it.
        assertNull(limpar.invoke(null, (Object) null));
    }
}
