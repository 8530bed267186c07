/*
 * Runs a digital-certificate bridge between the Peldedex server and the SEFAZ web services. It
 * reads launch parameters, loads the certificate for a CNPJ, then loops: the server hands over an
 * XML, the code signs it and sends it to SEFAZ, and it returns the SEFAZ reply to the server until
 * the server marks the work finished or returns an error code. All state sits in static fields
 * shared by the anonymous listener and the static methods, so the current transaction, certificate
 * and pending-parameter queue are global to the process. The constructor runs init, then run
 * registers the listener and starts the first pass. Each pass ends in verificarAntesDeFechar,
 * which takes queued parameters, queues the next automatic query, or idles in 5-second cycles
 * until the wait budget is spent and the JVM exits.
 */
package com.peldedex.dfe.app;

import com.peldedex.dfe.certificado.IaikPkcs11Wrapper;
import com.peldedex.dfe.certificado.RepositorioDeCertificado;
import com.peldedex.dfe.defaults.Constantes;
import com.peldedex.dfe.defaults.URLDeServico;
import com.peldedex.dfe.dialog.MensagenDeErroDialog;
import com.peldedex.dfe.dialog.PinDialog;
import com.peldedex.dfe.dialog.VerificarInstalacaoDialog;
import com.peldedex.dfe.exception.CertificadoNaoEncontradoException;
import com.peldedex.dfe.exception.PeldedexErroDeConexaoException;
import com.peldedex.dfe.exception.PeldedexRespostaInesperadaException;
import com.peldedex.dfe.exception.DocumentoNaoPossuiElementosParaAssinarException;
import com.peldedex.dfe.exception.KeystoreProviderException;
import com.peldedex.dfe.exception.RepositorioDeCertificadoIndisponivel;
import com.peldedex.dfe.exception.RespostaDaSefazNullException;
import com.peldedex.dfe.exception.TimeoutNaRespostaDaSefazException;
import com.peldedex.dfe.model.ConsultaAutomaticaManager;
import com.peldedex.dfe.model.TruststoreManager;
import com.peldedex.dfe.model.XmlDocument;
import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;
import com.peldedex.dfe.model.peldedex.CertificadoXml;
import com.peldedex.dfe.model.peldedex.PeldedexConnection;
import com.peldedex.dfe.model.peldedex.PeldedexXml;
import com.peldedex.dfe.sefaz.WebServiceSefaz;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.DateUtils;
import com.peldedex.dfe.util.FormatUtils;
import com.peldedex.dfe.util.PathUtils;
import com.peldedex.dfe.view.TrayIconComunicacao;
import com.peldedex.jsign.JSign;
import com.peldedex.jsign.keystore.KeyStoreHelper;
import com.peldedex.jsign.keystore.PKCS11KeyStoreHelper;
import com.peldedex.jsign.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Runs on its own thread only for the first pass; later passes are chained by recursive calls
 * through the listener and verificarAntesDeFechar on whichever thread is running them.
 */
public class PeldedexAppComunicacao extends Thread {

    /**
     * Identifies the current server-side transaction; it is sent with every error report and
     * replaced by the transaction id carried in each server reply inside the processing loop.
     */
    private static String idTransacao;
    private static String cnpj;
    private static String tenant;
    /**
     * When true for the current parameters, executarProcesso skips all certificate and SEFAZ work
     * and goes straight to the close-or-continue check.
     */
    private static Boolean empresaNaoEncontrada;
    private static CertificadoPeldedex certificado;
    /**
     * Latest reply from the Peldedex server; in the processing loop it supplies the XML to sign,
     * the transaction id, the service name, the UF, the optional pause and the finished flag.
     */
    private static PeldedexXml respostaPeldedex;
    private static String respostaSefaz;
    private static String caminhoTruststore;
    private static URL url;
    /**
     * Idle time in minutes received from the caller; atribuirTempoDeEspera turns it into
     * ciclosDeEspera.
     */
    private static int tempoDeEspera = 0;
    private static PeldedexAppListener appListener;
    /**
     * FIFO queue of parameter maps waiting to be processed: entries are appended at the end and
     * taken with remove(0), and init replaces it with an empty list.
     */
    private static ArrayList<Map<String, Object>> parametros = new ArrayList<>();
    /**
     * When true, the next verificarAntesDeFechar ends the application at once, ignoring queued
     * parameters and remaining wait cycles.
     */
    private static Boolean podeFechar = false;
    /**
     * Enables chaining: while idle, the code asks ConsultaAutomaticaManager for another company
     * and queues its parameters.
     */
    private static Boolean consultaAutomatica = false;
    private static Logger LOGGER = null;
    /**
     * Remaining 5-second idle checks before the application exits; it stays 0 when no wait time is
     * given, so the first idle check already ends the run.
     */
    private static int ciclosDeEspera = 0;
    private static TrayIconComunicacao trayIcon = null;
    private static JSign assinador;

    /**
     * The listener is assigned before setParametros, because an init failure calls
     * verificarAntesDeFechar, which calls the listener.
     */
    public PeldedexAppComunicacao(Map<String, Object> parametros) throws IOException {
        // Created before init, so an init failure can already end the application through it.
        appListener = new PeldedexAppListener() {
            @Override
            public void novaInstanciaCriada(Map<String, Object> params) {
                LOGGER.log(Level.FINE, "Novos parametros recebidos para utilização");
                PeldedexAppComunicacao.setProximosParametros(params);
            }

            @Override
            public void finalizarAplicacao(int status) {
                TrayIconComunicacao.exibirMensagem("Peldedex", "Finalizando Módulo de Comunicação com certificado");

                LOGGER.log(Level.INFO, "Finalizando aplicação");
                File bloqueioDeComunicacao = new File(PathUtils.getDiretorioAplicacao() + File.separator + "comunicando.lock");

                if (bloqueioDeComunicacao.exists()) {
                    bloqueioDeComunicacao.delete();
                }
                System.exit(status);
            }

            @Override
            public void executarProcessamento() {

                String msg = "Iniciando processamento para " + FormatUtils.formatarCnpjOuCpf(cnpj);
                LOGGER.log(Level.FINE, msg);
                TrayIconComunicacao.exibirMensagem("Peldedex", msg);

                executarProcesso();
            }

            @Override
            public void setAguardando() {
                LOGGER.log(Level.FINE, "Colocando em estado de espera.");

                try {
                    Thread.sleep(5000);
                    verificarAntesDeFechar(0);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE, "Erro durante o periodo de espera por nova requisição. Finalizando", ex);
                    System.exit(0);
                }
            }
        };

        // LOGGER is assigned again here after init, which already sets it when it runs far enough.
        setParametros(parametros);
        LOGGER = PeldedexLogger.instance();
    }

    /**
     * Turns any init failure into an error dialog followed by the close check with status 1. A
     * RuntimeException shows its own message: for example, a tempoDeEspera of "abc" raises a
     * NumberFormatException whose message is shown. Any other exception shows a fixed support
     * message.
     */
    public void setParametros(Map<String, Object> parameters) {
        try {
            init(parameters);
        } catch (RuntimeException ex) {
            new MensagenDeErroDialog().showError(ex.getMessage());

            // LOGGER can still be null here when the failure happened before init obtained the
            // logger.
            if (LOGGER != null) {
                LOGGER.log(Level.INFO, "Erro de inicialização", ex);
            }

            verificarAntesDeFechar(1);
        } catch (Exception e) {
            new MensagenDeErroDialog().showError("Ocorreu um erro durante a inicialização do Módulo de Comunicação com certificado.<br><br>Entre em contato com a equipe de suporte através do site https://suporte.example/servicedesk/customer/portals");

            if (LOGGER != null) {
                LOGGER.log(Level.WARNING, "Erro de inicialização", e);
            }

            verificarAntesDeFechar(1);
        }
    }

    /**
     * Appends to the pending queue; the queue is read back in order by verificarAntesDeFechar.
     */
    public static void setProximosParametros(Map<String, Object> parameters) {
        try {
            parametros.add(parameters);
        } catch (Exception e) {
            LOGGER.fine("Falha ao adicionar paramentros a fila para prosseguir com processamento");
        }
    }

    /**
     * Order matters: the signer is created first, an optional urlBase override is applied, and
     * then the installation-confirmation mode is checked. Only after that are the service URLs and
     * request fields read from the same map.
     */
    private void init(Map<String, Object> parameters) {
        LOGGER = PeldedexLogger.instance();
        LOGGER.fine("Logger inicializado");

        initAssinador();
        LOGGER.log(Level.INFO, "Após iniciar assinador");
        if (parameters.get("urlBase") != null) {
            Constantes.ENDERECO_APP = (String) parameters.get("urlBase");
        }
        Object usuario = parameters.get("usuario");
        Object empresa = parameters.get("empresa");
        Object hash = parameters.get("hash");
        LOGGER.log(Level.INFO, "Antes de confirmar a instalação");
        // Installation-confirmation mode is chosen when a hash comes with either usuario or
        // empresa. It asks the server to confirm, shows the outcome and exits with status 0,
        // without processing any transaction.
        if ((usuario != null || empresa != null) && hash != null) {
            Boolean sucesso = Boolean.FALSE;
            respostaPeldedex = PeldedexConnection.confirmarInstalacao((String) usuario, (String) empresa, (String) hash);
            // Success requires both a non-null reply and error code 0; a missing reply counts as
            // failure in the dialog.
            if (respostaPeldedex != null && respostaPeldedex.getCodigoDeErro() == 0) {
                sucesso = Boolean.TRUE;
            }
            exibirSituacaoDaInstalacao(sucesso);
            System.exit(0);
        }

        URLDeServico.setUrls(parameters);

        // Discards any previously queued parameters, so a re-init starts with an empty queue.
        parametros = new ArrayList<>();
        cnpj = (String) parameters.get("cnpj");
        tenant = (String) parameters.get("tenant");
        idTransacao = (String) parameters.get("id");
        // Boolean.valueOf on a missing key yields false, so absent flags mean "company found" and
        // "no automatic query".
        empresaNaoEncontrada = Boolean.valueOf((String) parameters.get("empresaNaoEncontrada"));
        String consulta = (String) parameters.get("consultaAutomatica");
        consultaAutomatica = consulta != null ? (Boolean.valueOf(consulta)) : Boolean.FALSE;
        Object tempo = parameters.get("tempoDeEspera");
        // The value arrives as a string of minutes; a missing key means no idle time, and a
        // non-numeric value throws NumberFormatException, which setParametros reports.
        tempoDeEspera = tempo != null ? Integer.parseInt((String) tempo) : 0;
        LOGGER.log(Level.INFO, "Após obter parâmetros da consulta");

        atribuirTempoDeEspera();

        try {
            final PeldedexAppComunicacao instance = this;
            // A failure to apply the system look and feel is only logged; the tray icon is not
            // created on that path and the startup message is skipped.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        PeldedexAppComunicacao.setTrayIcon(new TrayIconComunicacao(instance));
                    } catch (Throwable ex) {
                        LOGGER.info("Falha ao gerar SystemTray");
                    }
                }

            };
            // The Runnable is invoked directly on the current thread, not queued on Swing's event
            // thread. Any failure to build the tray icon is swallowed and leaves trayIcon unset.
            run.run();

            TrayIconComunicacao.exibirMensagem("Peldedex", "Módulo de Comunicação com certificado em execução");
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            LOGGER.info("Falha ao carregar tema do sistema");
        }
    }

    /**
     * A JSign creation failure is reported to the server with code 1999 and leads to the close
     * check.
     */
    private static void initAssinador() {
        try {
            assinador = new JSign();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            reportarFecharAplicacao("Ocorreu um erro ao iniciar o módulo de assinatura digital.", 1999);
        }

    }

    /**
     * Only initializes the signer's keystore; a failure is reported with code 1999.
     */
    public static void mostrarDlgConfiguracao() {
        try {
            assinador.initKeyStore();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Ocorreu um erro ao iniciar o keystore. " + e.getMessage());
            reportarFecharAplicacao("Ocorreu um erro ao iniciar o keystore.", 1999);
        }

    }

    public static TrayIconComunicacao getTrayIcon() {
        return trayIcon;
    }

    public static void setTrayIcon(TrayIconComunicacao tray) {
        trayIcon = tray;
    }

    /**
     * Converts minutes to 5-second cycles: for example 2 minutes gives 120 seconds, that is 24
     * cycles, roughly two minutes of idling in setAguardando. Integer division drops any
     * remainder.
     */
    private static void atribuirTempoDeEspera() {
        LOGGER.fine("Setando tempo de espera recebido pelo Peldedex para: " + tempoDeEspera + " minutos");

        // Cada ciclo de espera dura 5 segundos
        if (tempoDeEspera != 0) {
            int seconds = (tempoDeEspera * 60);
            ciclosDeEspera = (seconds / 5);
        }
    }

    /**
     * Each failure path follows the same sequence: log the message, send it with the current
     * idTransacao and numeric code to the server, show it to the user, then run the close check
     * with status 1.
     */
    public static void reportarFecharAplicacao(String mensagem, int codigoErro) {
        LOGGER.severe(mensagem);

        PeldedexConnection.erroSolicitacao(idTransacao, mensagem, codigoErro);

        new MensagenDeErroDialog().showError(mensagem);

        verificarAntesDeFechar(1);
    }

    /**
     * Same as the two-argument form, but the server also receives the raw SEFAZ XML after the
     * message, while the user dialog shows only the message. A null XML falls back to the plain
     * form.
     */
    public static void reportarFecharAplicacao(String mensagem, int codigoErro, String xml) {
        if (xml == null) {
            reportarFecharAplicacao(mensagem, codigoErro);
            return;
        }

        LOGGER.severe(mensagem);
        String mensagemParaEnviar = "Mensagem: ".concat(mensagem).concat("\n\nXML Recebido: \n").concat(xml);

        PeldedexConnection.erroSolicitacao(idTransacao, mensagemParaEnviar, codigoErro);

        new MensagenDeErroDialog().showError(mensagem);

        verificarAntesDeFechar(1);
    }

    private static void exibirSituacaoDaInstalacao(Boolean connectionSuccess) {
        try {
            // invokeAndWait runs the dialog on Swing's event thread and blocks until it returns,
            // so System.exit in init only runs after the dialog is done.
            SwingUtilities.invokeAndWait(new VerificarInstalacaoDialog(connectionSuccess));
        } catch (InterruptedException ex) {
            Logger.getLogger(MensagenDeErroDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(MensagenDeErroDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A missing transaction id is reported locally only, not to the server, because there is no id
     * to report against.
     */
    private static void verificarIdDeTransacao() {
        if (idTransacao == null) {
            new MensagenDeErroDialog().showError("Impossível iniciar comunicação com o Peldedex.<br><br>Nenhuma transação foi recebida.");
            LOGGER.severe("Impossível iniciar comunicação com o Peldedex. Nenhuma transação foi recebida");

            verificarAntesDeFechar(1);
        }
    }

    private static void verificarTruststore() {
        File truststore = new File(TruststoreManager.getNomeDoArquivoDeTruststore());

        // A missing or zero-length truststore file triggers a download through PeldedexConnection;
        // only a failed download is reported, with code 1003.
        if (!truststore.exists() || truststore.length() == 0) {
            if (!PeldedexConnection.atualizarTruststore()) {
                reportarFecharAplicacao("Falha ao atualizar cacerts para conexão.<br><br>Entre em contato com a equipe de suporte.", 1003);
            }
        }
    }

    public static Boolean podeFechar() {
        return podeFechar;
    }

    public static void setPodeFechar(Boolean podeFechar) {
        PeldedexAppComunicacao.podeFechar = podeFechar;
    }

    /**
     * Central continue-or-exit decision. The status is used only when the listener ends the
     * application; when idling goes through setAguardando, later checks always pass 0.
     */
    private static void verificarAntesDeFechar(int status) {
        LOGGER.log(Level.INFO, "Verificando status para fechar..");
        if (podeFechar) {
            LOGGER.log(Level.INFO, "Aplicação pode ser encerrada. Enviando solicitação de encerramento");
            appListener.finalizarAplicacao(status);
        } else {

            // A queued map replaces the request fields and service URLs and starts a new pass
            // right away; consultaAutomatica and tempoDeEspera are not reread from it.
            if (parametros.size() > 0) {
                Map<String, Object> params = parametros.remove(0);
                cnpj = (String) params.get("cnpj");
                tenant = (String) params.get("tenant");
                idTransacao = (String) params.get("id");
                empresaNaoEncontrada = Boolean.valueOf((String) params.get("empresaNaoEncontrada"));
                if (params.get("urlBase") != null) {
                    Constantes.ENDERECO_APP = (String) params.get("urlBase");
                }

                URLDeServico.setUrls(params);

                LOGGER.log(Level.FINE, "Existem mais parâmetros para serem processados");

                appListener.executarProcessamento();
            } else {
                // With automatic queries on, either the next company's parameters are queued or,
                // with none left, the counter is forced to 1 so that the decrement below reaches 0
                // and ends the wait.
                if (consultaAutomatica) {

                    if (ConsultaAutomaticaManager.temEmpresasParaConsultar()) {
                        String stringDeParametros;

                        try {
                            stringDeParametros = ConsultaAutomaticaManager.getParametrosProximaConsulta();
                        } catch (Exception e) {
                            LOGGER.fine("Falha ao carregar os parâmetros para próxima consulta");
                            verificarAntesDeFechar(status);
                            return;
                        }

                        try {
                            Map<String, Object> params = PeldedexApp.analisarParametros(stringDeParametros);
                            setProximosParametros(params);
                        } catch (UnsupportedEncodingException e) {
                            LOGGER.fine("Falha ao analisar os parâmetros para próxima consulta");
                        }
                    } else {
                        ciclosDeEspera = 1;
                    }
                }

                // Each idle check uses one cycle. For example, with ciclosDeEspera at 24 and
                // nothing queued, the application exits on the 24th check, about two minutes
                // later.
                ciclosDeEspera--;
                LOGGER.log(Level.INFO, "Ciclos de espera: " + ciclosDeEspera);

                // A query queued above is still processed, even with no wait time left.
                if (ciclosDeEspera <= 0 && parametros.isEmpty()) {
                    LOGGER.log(Level.FINE, "Fim do tempo de espera");
                    appListener.finalizarAplicacao(status);
                }

                // Also reached after finalizarAplicacao, which normally does not return because it
                // calls System.exit.
                appListener.setAguardando();
            }
        }
    }

    @Override
    public void run() {
        PeldedexApp.setApplicationInstanceListener(appListener);
        appListener.executarProcessamento();
    }

    /**
     * Steps run in a fixed order: transaction check, certificate loading, opening the request on
     * the server, resolving the certificate configuration (PIN, hardware token), truststore, then
     * the sign-send-report loop. Each failing step calls reportarFecharAplicacao with its own
     * error code.
     */
    public static void executarProcesso() {
        if (empresaNaoEncontrada) {
            LOGGER.log(Level.INFO, "Empresa não encontrada para o CNPJ " + cnpj + " . Continuar...");
            verificarAntesDeFechar(0);
            return;
        }

        verificarIdDeTransacao();

        //CERTIFICADO
        try {
            LOGGER.log(Level.INFO, "Antes de carregar certificado");
            // Looks up the certificate for the current cnpj; the two repository failures map to
            // codes 1009 (store unavailable) and 1010 (no valid certificate).
            certificado = RepositorioDeCertificado.carregarCertificado(cnpj);
        } catch (RepositorioDeCertificadoIndisponivel ex) {
            LOGGER.log(Level.INFO, "RepositorioDeCertificadoIndisponivel ", ex);
            reportarFecharAplicacao("Não foi possível identificar os certificados de seu computador.", 1009);
        } catch (CertificadoNaoEncontradoException ex) {
            LOGGER.log(Level.INFO, "CertificadoNaoEncontradoException", ex);
            reportarFecharAplicacao("Não foram encontrados certificados válidos em seu computador.<br><br>Verifique se estão instalados e dentro da validade.", 1010);
        }

        if (certificado == null) {
            reportarFecharAplicacao("Nenhum certificado foi selecionado.<br><br>Aplicação será finalizada.", 1000);
        }

        // Without a private key, the code first waits for a card (argument 1); a missing card is
        // reported with code 1008, and otherwise the generic code 1999 follows.
        if (certificado.getPrivateKey() == null) {
            LOGGER.warning("Não foi possivel ler os dados do certificado. Chave privada indisponível.");
            if (!RepositorioDeCertificado.esperePeloCartao(1)) {
                LOGGER.warning("Não foi possivel ler os dados do certificado. Chave privada indisponível.");
                reportarFecharAplicacao("Seu certificado A3 (Cartão ou Pendrive) não está conectado em seu computador.", 1008);
            }

            reportarFecharAplicacao("Não foi possível obter as informações de seu certificado.<br><br>Verifique se o mesmo está sendo utilizado por outro programa ou tente removê-lo e inseri-lo novamente.", 1999);
        }

        LOGGER.log(Level.INFO, "Antes de iniciar solicitacao");
        // Opens the server-side request with the certificate alias and its expiry date as
        // yyyyMMdd; the reply holds the first XML to process.
        respostaPeldedex = PeldedexConnection.iniciarSolicitacao(idTransacao, certificado.getAlias(), DateUtils.formatarYYYYMMDD(certificado.getValidoAte()));

        if (respostaPeldedex == null) {
            LOGGER.log(Level.INFO, "Erro iniciar solicitacao, resposta vazia do peldedex");
            reportarFecharAplicacao("Finalizando aplicação devido a falha durante a requisição inicial.", 1002);
        }

        LOGGER.log(Level.INFO, "Após iniciar solicitacao");

        // The certificate serial number is the key for the stored per-certificate configuration
        // (password, hardware flag, slot, library, label).
        String serial = certificado.getConteudo().getSerialNumber().toString();
        CertificadoXml infoCertificado = null;
        try {
            PeldedexLogger.instance().fine("Iniciando comunicação com o certificado : " + serial);
            LOGGER.log(Level.INFO, "Antes de obterInformacoesCertificado 1");
            infoCertificado = RepositorioDeCertificado.obterInformacoesCertificado(serial);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Ocorreu um erro ao obter as informações do certificado. Mensagem: {0}", ex.getLocalizedMessage());
        }
        boolean gravarConfiguracaoCertificado = false;
        try {
            // With no stored configuration, it is built from the card readers and the signer's
            // dialog, and marked to be saved once the PIN and hardware steps succeed.
            if (infoCertificado == null) {
                PeldedexLogger.instance().fine("Obtendo informações do certificado : " + serial);
                try {
                    LOGGER.log(Level.INFO, "Antes de obterInformacoesCertificado 2");
                    infoCertificado = obterInfoCertificado(serial, certificado);
                } catch (Exception e) {
                    PeldedexLogger.instance().warning("Ocorreu um erro ao obter o certificado digital. Mensagem: " + e.getMessage());
                    reportarFecharAplicacao("Ocorreu um erro ao obter o certificado digital.<br><br>Aplicação será finalizada.", 1014);
                }
                gravarConfiguracaoCertificado = true;
            }
        } catch (Exception e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao obter as informações adicionais do certificado " + serial, e);
        }
        if (infoCertificado != null) {
            LOGGER.log(Level.INFO, "Info certificado não é nulo, verifica requer senha");
            String senha = infoCertificado.getSenha();
            // A stored password is reused. Only when the configuration requires one and none is
            // stored does the PIN dialog appear; cancelling it leads to code 1013.
            if (infoCertificado.getRequerSenha()) {
                PeldedexLogger.instance().fine("Aguardando a senha : " + serial);
                if (senha == null) {
                    senha = PinDialog.showPinDialog(certificado);
                    if (senha == null) {
                        reportarFecharAplicacao("A senha do certificado é necessário para prosseguir.<br><br>Aplicação será finalizada.", 1013);
                    }
                    infoCertificado.setSenha(senha);
                }
            }
            // Hardware tokens are reopened through the named provider with slot, library and
            // password, and the result replaces certificado, which is then used for signing and
            // the TLS connection.
            if (infoCertificado.getHardwareDevice()) {
                LOGGER.log(Level.INFO, "Obter hardware device");
                String alias = certificado.getAlias();
                try {
                    PeldedexLogger.instance().fine("Obtendo informações do hardware : " + serial);
                    certificado = RepositorioDeCertificado.obterCertificadoHardware(alias, infoCertificado.getProviderName(), senha, serial, infoCertificado.getSlot(), infoCertificado.getLib());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Erro ao obter as informações do certificado" + e + " message" + e.getMessage() + " getcausa" + e.getCause() + " localized" + e.getLocalizedMessage());
                    // A login failure anywhere in the cause chain means a wrong password: the
                    // stored configuration is deleted so that the next run asks again (code 1016).
                    if (isFailedLoginException(e)) {
                        removerInformacoesCertificado(serial, "A senha do certificado está incorreta. Será necessário reconfigurá-la.<br><br>Aplicação será finalizada.", 1016);
                    } else if (infoCertificado.getSlot() != null && infoCertificado.getLabel() == null && ((e instanceof KeystoreProviderException) || (e.getCause() instanceof KeystoreProviderException))) {
                        String msgErro = ". A configuração deve ter ficado obsoleta por atualizações do módulo.<br><br>Será necessário reconfigurar o certificado. A aplicação será finalizada.";
                        removerInformacoesCertificado(serial, e.getMessage() + msgErro, 1017);
                    }
                    StringWriter writer = new StringWriter();
                    try {
                        e.printStackTrace(new PrintWriter(writer));
                    } catch (Exception e2) {
                    }
                    LOGGER.log(Level.SEVERE, "Ocorreu um erro ao obter o certificado digital. Mensagem: {0}", writer.toString());
                    reportarFecharAplicacao("Ocorreu um erro ao obter o certificado digital.<br><br>Aplicação será finalizada.", 1014);
                }
            }

            // Saved only for a freshly built configuration, after any PIN was entered, so the
            // password typed now is stored with it.
            if (gravarConfiguracaoCertificado) {
                try {
                    RepositorioDeCertificado.armazenarInformacoesCertificado(serial, infoCertificado);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Ocorreu um erro ao armazenar as informações do certificado. Mensagem: {0}", ex.getMessage());
                }
            }
        }

        // The truststore is checked here and again at the start of every loop round, before it is
        // used for the SEFAZ connection.
        verificarTruststore();
        caminhoTruststore = TruststoreManager.getNomeDoArquivoDeTruststore();

        if (caminhoTruststore == null) {
            reportarFecharAplicacao("Finalizando aplicação devido a falha durante leitura do arquivo de truststore.", 1003);
        }

        LOGGER.log(Level.INFO, "Antes do processamento do xml");
        Boolean concluirProcessamento = Boolean.FALSE;
        Document xmlRespostaSefaz = null;

        // Each round processes the latest server reply; the loop continues while the server
        // neither marks the work finished nor returns an error code.
        while (!concluirProcessamento) {
            Document xmlParaEnviar = respostaPeldedex.getXml();
            idTransacao = respostaPeldedex.getTransacao();
            verificarIdDeTransacao();
            verificarTruststore();

            // A1 E A3 - XML.
            try {
                LOGGER.log(Level.FINE, "Iniciando processamento para transacao {0} com PeldedexXml:\r\n<pre>{1}</pre>", new Object[]{idTransacao, XmlDocument.toString(respostaPeldedex.getDoc())});
                // Signs the element named evento with the current certificate. When the document
                // has no such element, the exception is caught and the unsigned XML is sent as is.
                xmlParaEnviar = XmlDocument.assinar(xmlParaEnviar, "evento", certificado);
            } catch (DocumentoNaoPossuiElementosParaAssinarException e) {
                LOGGER.log(Level.INFO, "XML não precisa de assinatura. Prosseguindo.");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Ocorreu um erro durante a assinatura do XML. Mensagem: {0}", e.getLocalizedMessage());
                LOGGER.log(Level.FINE, null, e);
                reportarFecharAplicacao("Ocorreu um erro durante a assinatura do XML.<br><br>Entre em contato com a equipe de suporte do peldedex através do site https://suporte.example/servicedesk/customer/portals", 1004);
            }

            try {

                LOGGER.log(Level.FINE, "Conectando a SEFAZ utilizando a URL {0} para o servico {1}", new Object[]{URLDeServico.getUrl(respostaPeldedex.getServico()), respostaPeldedex.getServico()});

                // The SEFAZ endpoint is looked up by the service name in the server reply, from
                // the URLs loaded by URLDeServico.setUrls.
                url = new URL(URLDeServico.getUrl(respostaPeldedex.getServico()));

                int numeroDeTentativas = 0;
                // Null replies and timeouts share one budget of 5 attempts. Five timeouts leave
                // the loop and lead to code 1012; the fifth attempt that returns null throws and
                // ends with code 1005. For example, four timeouts followed by a null reply produce
                // 1005.
                while (numeroDeTentativas < 5) {
                    try {
                        respostaSefaz = WebServiceSefaz.enviarRequisicao(url, certificado, caminhoTruststore, xmlParaEnviar, respostaPeldedex.getServico(), respostaPeldedex.getUf());

                        if (respostaSefaz != null) {
                            break;
                        }

                        numeroDeTentativas++;
                        if (numeroDeTentativas < 5) {
                            continue;
                        }

                        throw new RespostaDaSefazNullException("Ocorreu um erro durante a comunicação com a SEFAZ.");

                    } catch (SSLHandshakeException e) {
                        LOGGER.info(e.getMessage());
                        PeldedexConnection.atualizarTruststore();

                        reportarFecharAplicacao("Não foi possível se comunicar com a Sefaz. Erro no protocolo de comunicação.<br><br>Entre em contato com a equipe do Peldedex para mais informações.", 1011);

                    } catch (TimeoutNaRespostaDaSefazException e) {
                        LOGGER.info(e.getLocalizedMessage());
                        LOGGER.info("Tentando nova conexão...");
                        numeroDeTentativas++;
                    }
                }

                if (numeroDeTentativas >= 5) {
                    LOGGER.info("O numero de tentativas foi excedido. Encerrando execução.");
                    reportarFecharAplicacao("O número de tentativas de conexão com a Sefaz foi atingido.<br><br>Entre em contato com a equipe do Peldedex caso o problema persista.", 1012);
                }

                // The SEFAZ reply is parsed, and the first cStat and xMotivo elements give the
                // status code and text passed on to the server with the full reply.
                xmlRespostaSefaz = XmlDocument.parse(respostaSefaz);

                String codigoErro = xmlRespostaSefaz.getElementsByTagName("cStat").item(0).getTextContent();
                String mensagem = xmlRespostaSefaz.getElementsByTagName("xMotivo").item(0).getTextContent();

                LOGGER.log(Level.INFO, "Codigo de retorno da SEFAZ: {0}. Mensagem: {1}", new Object[]{codigoErro, mensagem});

                // The server's answer to this SEFAZ result becomes the next respostaPeldedex,
                // which drives the next round; a null answer leads to code 1006.
                respostaPeldedex = PeldedexConnection.processarSolicitacao(idTransacao, respostaSefaz, mensagem, codigoErro);

                if (respostaPeldedex == null) {
                    throw new PeldedexErroDeConexaoException("Ocorreu um erro durante a comunicação com o Peldedex.<br><br>Entre em contato com a equipe de suporte");
                }

                if (respostaPeldedex.getCodigoDeErro() != 0) {
                    LOGGER.log(Level.WARNING, "Um codigo erro foi recebido do peldedex: {0}", respostaPeldedex.getCodigoDeErro());
                }

                // After a successful round, this tenant and CNPJ are recorded so that automatic
                // queries can pick them up later.
                if (respostaPeldedex.getCodigoDeErro() == 0) {
                    ConsultaAutomaticaManager.salvarConsultaAutomatica(tenant, cnpj);
                }

                if (respostaPeldedex.getEsperar() != null) {
                    try {
                        // The server can ask for a pause, in milliseconds as Thread.sleep takes
                        // it, before the next round; an interruption only cuts the pause short.
                        Thread.sleep(respostaPeldedex.getEsperar());
                    } catch (InterruptedException ex) {
                        LOGGER.log(Level.SEVERE, "Erro durante o periodo de espera. Continuando", ex);
                    }
                }

                // A non-zero server error code also ends the loop; it is logged above, and the
                // pass still closes with status 0.
                concluirProcessamento = respostaPeldedex.isFinalizado() || respostaPeldedex.getCodigoDeErro() != 0;

                if (concluirProcessamento) {
                    LOGGER.info("Fim do processamento completo.");
                }

                LOGGER.info("Fim do processamento da transação.");
            } catch (RespostaDaSefazNullException e) {
                LOGGER.log(Level.INFO, "Erro de counicação com a sefaz.", e);
                reportarFecharAplicacao(e.getMessage(), 1005);
            } catch (PeldedexErroDeConexaoException e) {
                LOGGER.log(Level.INFO, "Erro de conexão com o peldedex.", e);
                reportarFecharAplicacao(e.getMessage(), 1006);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Ocorreu um erro inesperado durante a comunicação com a Sefaz.", e);
                reportarFecharAplicacao("Ocorreu um erro inesperado durante a comunicação com a Sefaz.<br><br>Entre em contato com a equipe do Peldedex caso o problema persista.", 1001, respostaSefaz);
            }
        }

        LOGGER.log(Level.INFO, "Processo executado com sucesso. continuando...");

        verificarAntesDeFechar(0);
    }

    /**
     * Deletes the stored configuration for the serial before reporting; if the deletion fails,
     * only a log entry is written and no report is made.
     */
    private static void removerInformacoesCertificado(String serial, String message, int cdErro) {
        try {
            RepositorioDeCertificado.removerInformacoesCertificado(serial);
            reportarFecharAplicacao(message, cdErro);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Ocorreu um erro ao remover as infomações do certificado. " + ex.getMessage());
        }
    }

    /**
     * Walks the cause chain recursively and returns true at the first LoginException or subclass.
     * For example, a provider exception wrapping a LoginException yields true.
     */
    private static boolean isFailedLoginException(Throwable cause) {
        if (cause instanceof FailedLoginException || cause instanceof LoginException) {
            return true;
        } else {
            if (cause.getCause() != null) {
                return isFailedLoginException(cause.getCause());
            } else {
                return false;
            }
        }
    }

    /**
     * Picks how the certificate's configuration is obtained from the number of card readers; a
     * CardException while listing them counts as zero readers.
     */
    private static CertificadoXml obterInfoCertificado(String serial, CertificadoPeldedex cert) throws IOException, InterruptedException, ParserConfigurationException, SAXException, PeldedexRespostaInesperadaException, CardException {
        int terminalSize = 0;
        try {
            List<CardTerminal> terminals = RepositorioDeCertificado.obterTerminaisCartao();
            terminalSize = terminals.size();
        } catch (CardException e) {
            PeldedexLogger.instance().log(Level.SEVERE, "Nenhuma Leitora conectada ao computador");
        }

        // With more than one reader, the user picks a keystore in the signer's dialog; with zero
        // or one, the hardware information is looked up directly by the original serial.
        if (terminalSize > 1) {
            PeldedexLogger.instance().log(Level.FINE, "Tentando exibir o dialog de configuração.");
            KeyStoreHelper keystoreSelecionado = assinador.showDlgConfiguration();
            PeldedexLogger.instance().log(Level.FINE, "Terminou de exibir o dialog de configuração.");
            Configuration configuration = assinador.getConfiguration();
            if (keystoreSelecionado == null) {
                reportarFecharAplicacao("Nenhum certificado foi selecionado.<br><br>Aplicação será finalizada.", 1000);
            }
            if (keystoreSelecionado instanceof PKCS11KeyStoreHelper) {
                PeldedexLogger.instance().log(Level.FINE, "Certificado selecionado para PKCS11.");
                boolean requerSenha = false;
                // A PKCS#11 choice is described by the library, slot and provider name from the
                // signer's configuration, and the slot's label is added when the slot can be
                // found.
                CertificadoXml infoCertificado = new CertificadoXml(configuration.getPkcs11Library(), configuration.getPkcs11Slot(), requerSenha, keystoreSelecionado.getKeyStore().getProvider().getName(), true);
                IaikPkcs11Wrapper.SlotDataInfo slot = new IaikPkcs11Wrapper(infoCertificado.getLib()).obterSlotPorSlotId(configuration.getPkcs11Slot());
                if (slot != null) {
                    infoCertificado.setLabel(slot.getLabel());
                }
                PKCS11KeyStoreHelper pkcs11 = (PKCS11KeyStoreHelper) keystoreSelecionado;
                // The PIN typed in the signer's dialog becomes the configuration's password, so
                // the PIN dialog in executarProcesso is skipped for this certificate.
                infoCertificado.setSenha(new String(pkcs11.getSenha()));
                return infoCertificado;
            } else {
                PeldedexLogger.instance().log(Level.FINE, "Certificado selecionado para MSCAPI.");
                // A non-PKCS#11 choice is looked up by the serial of the certificate picked in the
                // dialog, which may differ from the one loaded for the CNPJ.
                serial = keystoreSelecionado.getCertificate().getSerialNumber().toString();
                PeldedexLogger.instance().log(Level.FINE, "Serial para busca no módulo: " + serial);
                CertificadoXml infoCertificado = RepositorioDeCertificado.obterInformacoesHardware(serial);
                // A non-hardware result is replaced by a configuration built with fixed values.
                if (!infoCertificado.getHardwareDevice()) {
                    infoCertificado = new CertificadoXml(true, "", false);
                }
                return infoCertificado;
            }
        } else {
            return RepositorioDeCertificado.obterInformacoesHardware(serial);
        }
    }

}
