/*
 * Sends requests to the Peldedex service and turns its XML answers into PeldedexXml objects or raw
 * strings. Each public method builds a form-parameter map, gets a URL from prepararUrl, and sends
 * it with post, or with get for the truststore. The reply is parsed with XmlDocument and checked
 * with temErro. temErro stores the last error code and message in two static fields that later log
 * lines and exceptions read, so these values are shared across all calls. Every public method
 * except novaTransacao catches its failures, logs them and returns null or false.
 */
package com.peldedex.dfe.model.peldedex;

import com.peldedex.dfe.defaults.Constantes;
import com.peldedex.dfe.exception.PeldedexErroDeConexaoException;
import com.peldedex.dfe.exception.PeldedexErroNaRespostaException;
import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.dfe.model.TruststoreManager;
import com.peldedex.dfe.model.XmlDocument;
import com.peldedex.dfe.util.PeldedexLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PeldedexConnection {

    /**
     * Written only by temErro. Keeps the value from the last reply that had exactly one erro and
     * one mensagem tag, starting at null and -1 before any such reply.
     */
    private static String ultimaMensagemErro = null;
    private static int ultimoCodigoErro = -1;

    /**
     * Returns a PeldedexXml even when the reply carries a non-zero error code, after logging it.
     * Returns null when the reply lacks a single erro or mensagem tag or when any other step
     * fails.
     */
    public static PeldedexXml iniciarSolicitacao(String idTransacao, String aliasCertificado, String dataExpiracao) {
        try {
            Map<String, Object> postParams = new LinkedHashMap<>();
            postParams.put("alias_certificado", PeldedexSecurity.sha1(aliasCertificado));
            postParams.put("data_expiracao", dataExpiracao);

            String url = prepararUrl("/services/rs/sefaz/iniciar", idTransacao);
            String resposta = post(url, postParams);
            Document doc = XmlDocument.parse(resposta);
            if (temErro(doc, url)) {
                PeldedexLogger.instance().log(Level.SEVERE, "Um erro foi recebido do Peldedex. Mensagem: {0}", ultimaMensagemErro);
            }
            return new PeldedexXml(doc);
        } catch (PeldedexRespostaInesperadaException e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Dados inesperados recebidos do peldedex. Mensagem: {0}", ultimaMensagemErro);
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro durante a comunicação inicial com o Peldedex. ", e);
        }
        return null;
    }

    /**
     * Returns the raw reply text, unparsed, when the POST succeeds. On a connection failure it
     * reads the failed connection's error stream. If that parses and temErro finds a non-zero
     * code, it throws PeldedexErroNaRespostaException with the stored message.
     */
    public static String novaTransacao(String tenant, String cnpj) throws PeldedexErroDeConexaoException, PeldedexRespostaInesperadaException, PeldedexErroNaRespostaException {
        String url = "";        
        try {
            Map<String, Object> postParams = new LinkedHashMap<>();
            postParams.put("tenant", tenant);
            postParams.put("cnpj", cnpj);

            url = prepararUrl("/services/rs/sefaz/consulta");
            String resposta = post(url, postParams);
            return resposta;
        } catch (Exception e) {            
            // Other exceptions, and connection failures whose error body has code 0, fall through
            // to the log line below and end with null. An error body without exactly one erro and
            // one mensagem tag makes temErro throw PeldedexRespostaInesperadaException out to the
            // caller.
            if(e instanceof PeldedexErroDeConexaoException){ 
                PeldedexErroDeConexaoException ex = (PeldedexErroDeConexaoException)e;
                Document doc;
                try {
                    // If reading or parsing the error body fails, the original connection
                    // exception is rethrown instead of the parse error.
                    String error = obterConteudoDaConexao(ex.getConnection().getErrorStream());                
                    doc = XmlDocument.parse(error);
                }catch (Exception e1){
                    throw ex;
                }
                if (temErro(doc, url)) {                
                    PeldedexLogger.instance().log(Level.SEVERE, "Um erro foi recebido do Peldedex. Mensagem: {0}", ultimaMensagemErro);
                    throw new PeldedexErroNaRespostaException(ultimaMensagemErro);
                }
            }
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro durante a comunicação inicial com o Peldedex. ", e);
        }
        return null;
    }

    public static PeldedexXml confirmarInstalacao(String usuario, String empresa, String hash) {
        // Needs the hash and at least one of usuario or empresa; otherwise it returns null without
        // contacting the service.
        if((usuario==null && empresa==null) || hash==null){
            return null;
        }
        PeldedexLogger.instance().log(Level.INFO, "Confirmando ao Peldedex a instalacao do aplicativo... ");

        try {
            Map<String, Object> postParams = new LinkedHashMap<>();
            postParams.put("hash", hash);
            // Only non-null identifiers are sent, so the form carries hash first and then
            // whichever of usuario and empresa were given.
            if(usuario!=null) postParams.put("usuario", usuario);
            if(empresa!=null) postParams.put("empresa", empresa);
                                    
            String url = prepararUrl("/services/rs/sefaz/confirmar-instalacao");
            String resposta = post(url, postParams);
            Document doc = XmlDocument.parse(resposta);
            // Unlike iniciarSolicitacao, a non-zero error code here is thrown and then caught
            // below, so the caller gets null.
            if (temErro(doc, url)) {
                throw new PeldedexErroNaRespostaException(ultimaMensagemErro);
            }
            return new PeldedexXml(doc);
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro durante a comunicação inicial com o Peldedex. ", e);
            return null;
        }
    }
    
    /**
     * The xml string is sent after PeldedexSecurity.base64Encode. The reply is returned as a
     * PeldedexXml even when its error code is non-zero; that case is only logged.
     */
    public static PeldedexXml processarSolicitacao(String idTransacao, String xml, String mensagem, String codigoErro) {
        try {
            Map<String, Object> postParams = new LinkedHashMap<>();
            postParams.put("mensagem", mensagem);
            postParams.put("erro", codigoErro);
            String xml64 = PeldedexSecurity.base64Encode(xml);
            postParams.put("xml", xml64);
            String url = prepararUrl("/services/rs/sefaz/processar", idTransacao);
            String resposta = post(url, postParams);
            PeldedexLogger.instance().log(Level.FINE, "Peldedex Response: " + resposta);
            Document docOut = XmlDocument.parse(resposta);
            if (temErro(docOut, url)) {
                PeldedexLogger.instance().log(Level.SEVERE, "Um erro foi recebido do Peldedex. Mensagem: {0}", ultimaMensagemErro);
            }
            return new PeldedexXml(docOut);
        } catch (PeldedexRespostaInesperadaException e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Dados inesperados recebidos do peldedex. Mensagem: {0}", ultimaMensagemErro);
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro durante o envio de informações para processamento no Peldedex. ", e);
        }
        return null;
    }

    /**
     * Does not call temErro, so the reply is wrapped without checking its erro and mensagem tags.
     * A null codigoErro makes toString throw, which is caught and logged, giving null.
     */
    public static PeldedexXml erroSolicitacao(String idTransacao, String mensagem, Object codigoErro) {
        try {
            Map<String, Object> postParams = new LinkedHashMap<>();
            postParams.put("mensagem", mensagem);
            postParams.put("erro", codigoErro.toString());
            PeldedexLogger.instance().log(Level.INFO, "Antes de enviar dados de erro");
            String url = prepararUrl("/services/rs/sefaz/erro", idTransacao);


            String resposta = post(url, postParams);
            PeldedexLogger.instance().log(Level.INFO, "Após enviar dados de erro. Xml: " + resposta);
            PeldedexLogger.instance().log(Level.FINE, "XML resposta peldedex: {0}", resposta);
            Document doc = XmlDocument.parse(resposta);
            return new PeldedexXml(doc);
        } catch (PeldedexRespostaInesperadaException e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Dados inesperados recebidos do peldedex. Mensagem: {0}", ultimaMensagemErro);
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.WARNING, "Erro ao reportar falha para o Peldedex.", e);
        }
        return null;
    }

    /**
     * Returns true only after a reply with error code 0 has had its truststore saved. Any failure,
     * including a non-zero code, is logged as a warning and gives false.
     */
    public static Boolean atualizarTruststore() {
        try {
            String url = prepararUrl("/services/rs/sefaz/atualizar-truststore");
            String resposta = get(url);
            Document doc = XmlDocument.parse(resposta);
            if (temErro(doc, url)) {
                throw new PeldedexErroNaRespostaException(ultimaMensagemErro);
            }
            atualizarTruststore(doc);
            return true;
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.WARNING, "Erro ao atualizar truststore", e);
        }
        return false;
    }

    /**
     * Expects exactly one truststore tag. Its text goes through PeldedexSecurity.base64Decode, and
     * the result is handed to TruststoreManager.salvarTruststore.
     */
    private static void atualizarTruststore(Document doc) throws PeldedexRespostaInesperadaException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException {
        NodeList truststoreNodes = doc.getElementsByTagName("truststore");
        if (truststoreNodes.getLength() != 1) {
            throw new PeldedexRespostaInesperadaException("Truststore tag não encontrada!");
        }
        String truststore = truststoreNodes.item(0).getTextContent();
        truststore = PeldedexSecurity.base64Decode(truststore);
        TruststoreManager.salvarTruststore(truststore);
    }

    /**
     * A plain GET with the connection's default settings; no form data or headers are added.
     */
    private static String get(String urlRequisicao) throws MalformedURLException, IOException {
        URL url = new URL(urlRequisicao);
        URLConnection connection = url.openConnection();
        return obterConteudoDaConexao(connection.getInputStream());
    }

    /**
     * Requires exactly one erro and one mensagem tag anywhere in the document; otherwise it logs
     * the URL and the whole XML and throws. For <erro>0</erro><mensagem>OK</mensagem> it stores 0
     * and OK and returns false, while a code of 5 returns true. Non-numeric erro text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static Boolean temErro(Document doc, String url) throws PeldedexRespostaInesperadaException {
        NodeList erroNodes = doc.getElementsByTagName("erro");
        NodeList mensagemNodes = doc.getElementsByTagName("mensagem");
        if (erroNodes.getLength() == 1 && mensagemNodes.getLength() == 1) {
            Element erroTag = (Element) erroNodes.item(0);
            ultimoCodigoErro = Integer.parseInt(erroTag.getTextContent());
            Element mensagemTag = (Element) mensagemNodes.item(0);
            ultimaMensagemErro = mensagemTag.getTextContent();
            return ultimoCodigoErro!=0;
        }
        PeldedexLogger.instance().severe("url: " + url + " - Xml não esperado recebido do peldedex.\r\n" + XmlDocument.toString(doc));
        throw new PeldedexRespostaInesperadaException();
    }
    
    /**
     * Puts versao_app into the caller's map, changing it in place, and it becomes the last entry.
     * Keys and values are URL-encoded as UTF-8 and joined with & and =, so tenant=a b and cnpj=1
     * become tenant=a+b&cnpj=1&versao_app=2.9. A null value is sent as the text null. The whole
     * body is logged at INFO before sending.
     */
    private static String post(String urlRequisicao, Map<String, Object> params) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, IOException, PeldedexErroDeConexaoException {
        params.put("versao_app", "2.9");
        StringBuilder dadosPost = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (dadosPost.length() != 0) {
                dadosPost.append('&');
            }
            dadosPost.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            dadosPost.append('=');
            dadosPost.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] postDataBytes = dadosPost.toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(urlRequisicao);
        PeldedexLogger.instance().info("Enviando requisicao para o Peldedex com os seguintes parametros: " + urlRequisicao + "/" + dadosPost.toString());
        // The static type of the connection decides which connect overload runs; only the HTTPS
        // one logs a warning before wrapping a failure.
        if (url.getProtocol().equals("https")) {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            return connect(connection, postDataBytes);
        } else {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            return connect(connection, postDataBytes);
        }
    }
    
    /**
     * Any IOException from writing the body or reading the reply is wrapped together with the
     * connection, so callers can still read its error stream. This includes the IOException that
     * getInputStream throws for an HTTP error status.
     */
    private static String connect(HttpURLConnection connection, byte[] postDataBytes) throws IOException, PeldedexErroDeConexaoException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        // setDoOutput must be set before getOutputStream, or the connection refuses to supply an
        // output stream.
        connection.setDoOutput(true);
        try {
            connection.getOutputStream().write(postDataBytes);
            return obterConteudoDaConexao(connection.getInputStream());
        } catch (IOException e) {
    		throw new PeldedexErroDeConexaoException(e, connection);
        }
    }

    private static String connect(HttpsURLConnection connection, byte[] postDataBytes) throws IOException, PeldedexErroDeConexaoException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        connection.setDoOutput(true);
        try {
            connection.getOutputStream().write(postDataBytes);
            return obterConteudoDaConexao(connection.getInputStream());
        } catch (IOException e) {
            PeldedexLogger.instance().warning("Erro Conexão: " + e.getMessage());
    		throw new PeldedexErroDeConexaoException(e, connection);
        }
    }
    
    /**
     * Builds ENDERECO_APP + urlBase + /id/<id>/hash/<hash>?versao=2.9, where the hash is
     * PeldedexSecurity.gerarHash of the transaction id. For id abc and urlBase /x, the tail is
     * /x/id/abc/hash/<that hash>?versao=2.9. Each segment is URL-encoded as UTF-8, and the
     * LinkedHashMap keeps id before hash.
     */
    private static String prepararUrl(String urlBase, String idTransacao) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String generateHash = PeldedexSecurity.gerarHash(idTransacao);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", idTransacao);
        params.put("hash", generateHash);
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postData.length() != 0) {
                postData.append('/');
            }
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('/');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return Constantes.ENDERECO_APP.concat(urlBase).concat("/" + postData.toString()).concat("?versao=2.9");
    }

    /**
     * Same base and version query as the other overload, but with no id or hash segments.
     */
    private static String prepararUrl(String urlBase) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, IOException, NoSuchAlgorithmException {
        return Constantes.ENDERECO_APP.concat(urlBase).concat("?versao=2.9");
    }

    /**
     * Reads the stream as UTF-8 line by line and adds a newline after every line, including the
     * last, so all line endings become a single newline. An empty stream gives an empty string.
     * The reader, and with it the stream, is closed even when reading fails.
     */
    private static String obterConteudoDaConexao(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String xmlContent = "";
        String inputLine;
        try {
            while ((inputLine = reader.readLine()) != null) {
                xmlContent += inputLine + "\n";
            }
        } finally {
            reader.close();
        }
        return xmlContent;
    }
}
