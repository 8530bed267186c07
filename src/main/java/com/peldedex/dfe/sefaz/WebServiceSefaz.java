/*
 * Sends a DOM XML request to a SEFAZ web service over TLS with a client certificate and returns
 * the raw response text. enviarRequisicao builds an SSLContext from the certificate and truststore
 * and installs its socket factory as the default for HttpsURLConnection. It then strips the XML
 * declaration and CRLFs from the serialized document and picks a generated client stub by the
 * operacao string. Timeouts and remote failures become the module's own exceptions, while unknown
 * operations and other errors end in a null return.
 */
package com.peldedex.dfe.sefaz;

import com.peldedex.dfe.exception.TimeoutNaRespostaDaSefazException;
import com.peldedex.dfe.model.XmlDocument;
import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.wsdl.dfe.TCTeDistribuicaoDFe;
import com.peldedex.wsdl.dfe.TNFeDistribuicaoDFe;
import com.peldedex.wsdl.evento.TRecepcaoEvento;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.SignatureException;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;

/**
 * Classe que contem métodos que irão enviar as requisições para a sefaz.
 */
public class WebServiceSefaz {

    /**
     * Returns the SEFAZ response, or null when operacao is not one of the listed names or when an
     * exception outside the handled types occurs, so callers must handle null.
     */
    public static String enviarRequisicao(URL url, CertificadoPeldedex certificado, String caminhoDoTruststore, Document xml, String operacao, String uf)
            throws TimeoutNaRespostaDaSefazException, SSLHandshakeException, SignatureException {

        WebServiceSSLSocket socket = new WebServiceSSLSocket(certificado.getConteudo(), certificado.getPrivateKey());
        socket.setArquivoTruststore(caminhoDoTruststore);
        SSLContext sc = socket.getSSLContext(url);

        SSLSocketFactory socketFactory = sc.getSocketFactory();
        // This default covers every HttpsURLConnection opened afterwards in the JVM, which is how
        // the stubs below use the client certificate without being handed the factory; the most
        // recent call's factory applies.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

        String respostaSefaz = null;

        try {
            String xmlParaEnviar = limparXML(XmlDocument.toString(xml));

            PeldedexLogger.instance().log(Level.FINE, "XML para envio para a SEFAZ: {0}", xmlParaEnviar);

            // The five nfeRecepcaoEvento names all reach the same stub call with the same XML;
            // nothing here depends on the suffix.
            switch (operacao) {
                case "nfeDistDFeInteresse":
                    respostaSefaz = executarOperacaoDFeInteresse(url, xmlParaEnviar);
                    break;
                case "cteDistDFeInteresse":
                    respostaSefaz = executarOperacaoCteDFeInteresse(url, xmlParaEnviar);
                    break;
                case "nfeDownloadNF":
                    respostaSefaz = executarOperacaoDownloadNF(url, xmlParaEnviar, uf);
                    break;
                case "nfeRecepcaoEvento_ciencia":
                case "nfeRecepcaoEvento_confirmacao":
                case "nfeRecepcaoEvento_desconhecimento":
                case "nfeRecepcaoEvento_naorealizada":
                case "nfeRecepcaoEvento":
                    respostaSefaz = executarOperacaoManifestacao(url, xmlParaEnviar);
                    break;
                default:
                    // The generic handler below catches this, so an unsupported name is logged at
                    // FINE and yields null instead of propagating.
                    throw new Exception("Operação não suportada");
            }

            PeldedexLogger.instance().log(Level.FINE, "XML recebido da SEFAZ: {0}", respostaSefaz);

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is matched before the broader handlers, so a timeout surfaces
            // as TimeoutNaRespostaDaSefazException.
            throw new TimeoutNaRespostaDaSefazException("Conexão com a SEFAZ excedeu o tempo limite esperado.");
        } catch (RemoteException | XMLStreamException e) {
            // A handshake failure wrapped by the stub is rethrown as a new SSLHandshakeException
            // with a fixed message; any other remote or XML stream error is logged and reported as
            // an unstable connection.
            if (e.getCause() instanceof SSLHandshakeException) {
                throw new SSLHandshakeException("Nao foi possivel se conectar com o servidor da sefaz, erro de conexao SSL");
            }
            PeldedexLogger.instance().log(Level.WARNING, "Recebida exceção do webservice para operação " + operacao, e);
            throw new TimeoutNaRespostaDaSefazException("Conexão com a SEFAZ instável.");
        } catch (Exception e) {
            // Reached for unsupported operations and for exceptions not matched above, such as
            // other IOExceptions or a SOAPException; the method then returns null.
            PeldedexLogger.instance().log(Level.FINE, "Recebida operação inválida pra envio de requisição: " + operacao, e);
            respostaSefaz = null;
        }

        return respostaSefaz;

    }

    private static String executarOperacaoDFeInteresse(URL url, String dadosMsg) throws XMLStreamException, IOException, SOAPException{

        TNFeDistribuicaoDFe distribuicaoDFe = new TNFeDistribuicaoDFe(url.toString());

        return distribuicaoDFe.nfeDistDFeInteresse("91", dadosMsg);
    }
    
    private static String executarOperacaoCteDFeInteresse(URL url, String dadosMsg) throws XMLStreamException, IOException, SOAPException{

        TCTeDistribuicaoDFe distribuicaoDFe = new TCTeDistribuicaoDFe(url.toString());

        return distribuicaoDFe.cteDistDFeInteresse("91", dadosMsg);
    }

    private static String executarOperacaoManifestacao(URL url, String dadosMsg) throws XMLStreamException, IOException, SOAPException {

        TRecepcaoEvento recepcaoEvento = new TRecepcaoEvento(url.toString());

        return recepcaoEvento.nfeRecepcaoEvento(dadosMsg);
    }

    /*
     Download das notas usa o mesmo webservice de distribuição de DF-e
     */
    private static String executarOperacaoDownloadNF(URL url, String dadosMsg, String uf) throws XMLStreamException, IOException, SOAPException {

        TNFeDistribuicaoDFe distribuicaoDFe = new TNFeDistribuicaoDFe(url.toString());

        return distribuicaoDFe.nfeDistDFeInteresse("91", dadosMsg);
    }

    /**
     * Removes each <?xml ...?> declaration and each CRLF pair, then trims, so "<?xml
     * version=\"1.0\"?>\r\n<x/>" becomes "<x/>". A lone CR or LF is kept, and null or empty input
     * comes back unchanged.
     */
    private static String limparXML(String xml) {
        if (xml != null && !"".equals(xml)) {
            return xml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").replaceAll("\\r\\n", "").trim();
        }
        return xml;
    }

}
