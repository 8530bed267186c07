/*
 * Starts the communication module from one command-line argument: either a "peldedex:"-prefixed
 * parameter string, or the startup keyword, which fetches the next scheduled query's parameters
 * instead. The parsed map sets the debug flag and supplies the updater URL. A separate updater
 * process is launched unless a processing or update lock file exists, and a processing lock older
 * than a day is deleted. A fixed loopback port then acts as a single-instance guard: the process
 * that binds it starts PeldedexAppComunicacao and a thread that passes parameter maps from later
 * launches to the registered listener, while a process that cannot bind sends its own map to that
 * port. All shared state is static, and LOGGER must be assigned in main before the socket and
 * listener methods run.
 */
package com.peldedex.dfe.app;

import com.peldedex.dfe.dialog.MensagenDeErroDialog;
import com.peldedex.dfe.exception.PeldedexErroNaRespostaException;
import com.peldedex.dfe.model.ConsultaAutomaticaManager;
import com.peldedex.dfe.model.peldedex.PeldedexSecurity;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.dfe.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aplicação principal
 */
public class PeldedexApp {

    /**
     * Stays true unless a loglevel parameter is present; then it is true only when that value is
     * exactly "debug".
     */
    private static boolean debug = true;

    /**
     * Holds the map parsed in main; the local of the same name in analisarParametros shadows it.
     */
    private static Map<String, Object> parametros;
    /**
     * Assigned only in main after parsing; registrarInstancia, setApplicationInstanceListener, the
     * server thread and enviarMensagem all log through it and would throw NullPointerException
     * before then.
     */
    private static Logger LOGGER;

    /**
     * Set only in the process that managed to bind the instance port.
     */
    public static PeldedexAppComunicacao peldedexApp;
    /**
     * Receives maps forwarded by later launches; while it is null, executarNovaInstancia drops
     * them.
     */
    private static PeldedexAppListener subListener;

    public static void main(String[] args) {

        // With no argument at all the process shows a dialog and exits with status 0, so args[0]
        // is safe below.
        if (args.length == 0) {
            new MensagenDeErroDialog().showError("Ocorreu um erro ao inicializar a aplicação os parametros são inválidos"
                + " Módulo de Comunicação com certificado");
            System.exit(0);
        }

        // This exact value also starts with the prefix analisarParametros accepts, so it must exit
        // here before parsing.
        if (args[0].equals("peldedex:extension")) {
            System.exit(0);
        }

        try {
            /**
             * parâmetros :
             *
             * urlBase="url-base-da-comunicacao"
             * loglevel="nivel-de-log"
             *
             */
            String params = args[0];
            // The startup keyword exits with status 0 when no company is pending; otherwise params
            // is replaced by the next query's parameter string and parsed like a command-line
            // value, and a failure to fetch it exits after a dialog.
            if (args[0].equals("peldedex:startup")) {

                if (ConsultaAutomaticaManager.temEmpresasParaConsultar() == false) {
                    System.exit(0);
                }

                try {
                    params = ConsultaAutomaticaManager.getParametrosProximaConsulta();
                } catch (PeldedexErroNaRespostaException ex) {
                    PeldedexLogger.instance().fine("Falha ao obter os parâmetros para a próxima consulta");
                    new MensagenDeErroDialog().showError(ex.getMessage());
                    System.exit(0);
                }
            }

            PeldedexLogger.instance().fine("Log antes de analisar os parametros próxima consulta - params: " + params);
            // This returns null unless params starts with "peldedex:". The next get then throws
            // NullPointerException, which the outer catch turns into the error dialog.
            parametros = analisarParametros(params);
            PeldedexLogger.instance().fine("Log após analisar os parametros próxima consulta - params: " + parametros);
            // The map holds only String values, so this cast and the one for urlBase cannot fail.
            String loglevel = (String) parametros.get("loglevel");

            if (loglevel != null) {
                debug = loglevel.equals("debug");
            }
            // Exceptions raised earlier in this try reach the outer catch, which calls
            // PeldedexLogger.instance() directly because LOGGER may still be null.
            LOGGER = PeldedexLogger.instance();

            /**
             * Criando arquivo de bloqueio de comunicação
             */
            File bloqueioDeComunicacao = new File(PathUtils.getDiretorioAplicacao() + File.separator + "comunicando.lock");
            // The communication lock is only created here, never removed by this class.
            if (!bloqueioDeComunicacao.exists()) {
                bloqueioDeComunicacao.createNewFile();
            }

            /**
             * Se existe bloqueio não cria o processo de atualização
             *
             */
            try {
                File bloqueioDeProcesso = new File(PathUtils.getDiretorioAplicacao() + File.separator + "processando.lock");
                // The updater is launched only when neither processando.lock (application
                // directory) nor atualizacao.lock (configuration directory) exists.
                if (!bloqueioDeProcesso.exists()) {

                    /**
                     * Verificando se o Atualizador está executando
                     */
                    File bloqueioDeAtualizacao = new File(PathUtils.getDiretorioDeConfiguracao() + File.separator + "atualizacao.lock");
                    if (!bloqueioDeAtualizacao.exists()) {

                        LOGGER.fine("Efetuando chamada para o Atualizador...");
                        String nomeDoArquivoAtualizador = PathUtils.getDiretorioAplicacao().concat(File.separator).concat("Autoatualizador.jar");

                        File atualizacaoTmp = new File(nomeDoArquivoAtualizador.concat(".tmp"));

                        // A pending ".tmp" copy replaces the updater jar before launch, so the
                        // newest downloaded file is what runs.
                        if (atualizacaoTmp.exists()) {
                            File atualizacao = new File(nomeDoArquivoAtualizador);
                            Files.move(atualizacaoTmp.toPath(), atualizacao.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }

                        // The bundled JRE path is joined with "/" rather than File.separator,
                        // unlike the other paths.
                        String javaPath = PathUtils.getDiretorioAplicacao().concat("/jre/jre1.8.0_111/").concat("bin/javaw.exe");

                        // The command is java -jar updater urlBase "?versao=2.9"; if urlBase is
                        // absent the list holds null and start() throws NullPointerException,
                        // which skips the IOException catch and ends in the outer error dialog.
                        final ProcessBuilder pb = new ProcessBuilder(javaPath, "-jar", nomeDoArquivoAtualizador, (String) parametros.get("urlBase"), "?versao=2.9");

                        // The process is started without waiting for it or reading its output.
                        pb.start();
                    }

                } else {
                    LOGGER.fine("Atualizador não iniciado, porque o arquivo de bloqueio do processo existe");
                    BasicFileAttributes atributosDoArquivo = Files.readAttributes(bloqueioDeProcesso.toPath(), BasicFileAttributes.class);
                    FileTime dataDeCriacao = atributosDoArquivo.creationTime();
                    long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

                    LOGGER.log(Level.FINE, "Data atual do sistema: {0}", Calendar.getInstance().getTime().toString());

                    // The limit is 1000*60*60*24 = 86,400,000 ms, which still fits in an int; a
                    // stale lock is deleted but the updater is not launched in this run.
                    if (currentTimeInMillis - dataDeCriacao.toMillis() > (1000 * 60 * 60 * 24)) {
                        LOGGER.fine("Arquivo de bloqueio de processo existe ha mais de 24 horas, deletando...");
                        bloqueioDeProcesso.delete();
                    }
                }
            } catch (IOException e) {
                // Lock-file and updater failures are only logged, so startup still reaches
                // registrarInstancia.
                LOGGER.log(Level.INFO, "Erro durante o carregamento do Atualizador", e);
            }

            LOGGER.log(Level.INFO, "Antes de registrar instância");
            registrarInstancia(parametros);
            LOGGER.log(Level.INFO, "Depois de registrar instância");
        } catch (Exception e) {
            // Any other failure, including the NullPointerException from a string without the
            // prefix, ends here with the error dialog.
            new MensagenDeErroDialog().showError("Ocorreu um erro durante a inicialização do Módulo de Comunicação com certificado.<br><br>Entre em contato com a equipe de suporte através do site <a href='https://suporte.example'>https://suporte.example/servicedesk/customer/portals</a>");
            PeldedexLogger.instance().log(Level.WARNING, "Erro durante o carregamento do Atualizador", e);
        }
    }

    public static boolean isDebugging() {
        return debug;
    }

    /**
     * Binding port 56893 on loopback (backlog 10) is the single-instance test: when another
     * process holds it, the bind throws IOException and the parameters are forwarded with
     * enviarMensagem instead.
     */
    public static void registrarInstancia(Map<String, Object> parameters) {

        try {

            // tenta criar socket no localhost
            ServerSocket s = new ServerSocket(56893, 10, InetAddress.getLoopbackAddress());

            // Instancia a primeira instância
            LOGGER.log(Level.INFO, "Criando primeira instancia");
            // Communication starts before the listener thread; connections arriving in between
            // wait in the socket backlog.
            peldedexApp = new PeldedexAppComunicacao(parameters);
            LOGGER.log(Level.INFO, "Antes de iniciar a comunicação");
            peldedexApp.start();
            LOGGER.log(Level.INFO, "Após iniciar a comunicação");

            Thread instanceListenerThread = criarServidor(s);
            LOGGER.log(Level.INFO, "Após criar servidor");
            instanceListenerThread.start();
            LOGGER.log(Level.INFO, "Após iniciar o servidor");
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Erro ao registrar instância ", e);
            enviarMensagem(parameters);
        } catch (Exception e) {
            // Non-IO failures show a dialog and are not forwarded to another instance.
            LOGGER.log(Level.WARNING, "Erro durante a inicializacao", e);
            new MensagenDeErroDialog().showError("Ocorreu um erro durante a inicializacao da aplicação.<br/><br/>Entre em contato com a equipe de suporte do Sistema Exemplo através do site https://suporte.example/servicedesk/customer/portals");

        }

    }

    /**
     * Listener para eventos da aplicação
     *
     */
    public static void setApplicationInstanceListener(PeldedexAppListener listener) {
        // Only one listener is kept; a second call replaces the first.
        LOGGER.log(Level.INFO, "Registrando listener de eventos");
        subListener = listener;
    }

    /**
     * Runs on the listener thread created by criarServidor, so the listener is called from that
     * thread, not from main.
     */
    private static void executarNovaInstancia(Map<String, Object> parametros) {
        if (subListener != null) {
            subListener.novaInstanciaCriada(parametros);
        }
    }

    /**
     * Cria um servidor de novas instâncias
     *
     * @param socketA socket em que será criado o servidor
     * @return Thread
     */
    private static Thread criarServidor(final ServerSocket socketA) {
        // The loop ends only once the server socket is closed; accept() on a closed socket throws
        // an IOException that is logged, and the next check then exits.
        return new Thread(new Runnable() {
            ServerSocket socket = socketA;

            @Override
            public void run() {
                boolean socketClosed = false;
                while (!socketClosed) {
                    if (socket.isClosed()) {
                        socketClosed = true;
                    } else {
                        // Each connection delivers exactly one map and is closed by
                        // try-with-resources afterwards.
                        try (Socket client = socket.accept()) {

                            ObjectInputStream inObj = abrirLeituraDeParametros(client.getInputStream());

                            // The unchecked cast is reached only after the class filter in
                            // abrirLeituraDeParametros has let every class in the stream through.
                            Map<String, Object> params = (Map<String, Object>) inObj.readObject();

                            // A malformed or rejected map never reaches the listener, and the loop
                            // keeps accepting.
                            executarNovaInstancia(params);
                            inObj.close();
                        } catch (InvalidClassException ex) {
                            // InvalidClassException, thrown by the class filter, is an IOException
                            // subclass, so it must be caught before IOException; the connection is
                            // dropped and the loop continues.
                            LOGGER.log(Level.FINE, "Erro ao receber parametros de configuracao", ex);
                        } catch (IOException e) {
                            // A client that fails mid-stream ends only its own connection.
                            LOGGER.log(Level.FINE, "Erro ao receber parametros de configuracao", e);
                        } catch (ClassNotFoundException ex) {
                            // Also logged at FINE, so the sender is never told its map was
                            // refused.
                            LOGGER.log(Level.FINE, "Erro ao receber parametros de configuracao", ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Abre a leitura dos parâmetros recebidos, aceitando apenas o mapa de textos
     *
     * @param in stream de entrada
     * @return ObjectInputStream
     */
    private static ObjectInputStream abrirLeituraDeParametros(InputStream in) throws IOException {
        // Only LinkedHashMap, HashMap and String descriptors are resolved; the map from
        // analisarParametros, a LinkedHashMap whose HashMap superclass is also checked, passes,
        // while a map with, for example, Integer values fails with InvalidClassException.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String nome = desc.getName();
                if (!nome.equals(LinkedHashMap.class.getName())
                        && !nome.equals(HashMap.class.getName())
                        && !nome.equals(String.class.getName())) {
                    throw new InvalidClassException(nome, "Classe não permitida");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Envia a mensagem para a primeira instância da aplicação
     *
     * @param parametros parâmetros a serem enviados
     */
    private static void enviarMensagem(Map<String, Object> parametros) {
        // Any failure to connect or write, such as no process listening on the port, shows the
        // dialog instead of the parameters being delivered.
        try {

            LOGGER.log(Level.FINE, "Enviando mensagem para a primeira instancia");
            // cria socket e envia mensagem
            try (Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), 56893)) {
                // Closing out also closes the socket, and the receiver reads until the connection
                // closes.
                OutputStream out = clientSocket.getOutputStream();

                ObjectOutputStream outObj = new ObjectOutputStream(out);

                outObj.writeObject(parametros);

                // finaliza conexão
                out.close();
            }

        } catch (Exception e) {
            new MensagenDeErroDialog().showError("Ocorreu um erro durante a inicialização da segunda chamada.<br/><br/>Entre em contato com a equipe de suporte do Sistema Exemplo através do site https://suporte.example/servicedesk/customer/portals");
            LOGGER.log(Level.FINE, "Erro durante a inicializacao", e);
        }
    }

    /**
     * Analisa os parâmetros passados para a aplicação
     *
     * @param stringDeParametros String
     */
    public static Map<String, Object> analisarParametros(String stringDeParametros) throws UnsupportedEncodingException {

        // Insertion order is kept, so parameters appear in the order they were given.
        Map<String, Object> parametros = new LinkedHashMap<>();

        if (stringDeParametros.startsWith("peldedex:")) {

            // Every occurrence of "peldedex:" is removed, not only the prefix.
            stringDeParametros = stringDeParametros.replace("peldedex:", "");

            // Decoding happens before splitting, so the "&" and "=" separators live inside the
            // decoded text.
            stringDeParametros = PeldedexSecurity.base64Decode(stringDeParametros);

            String[] valores = stringDeParametros.split("&");

            for (String chaveValor : valores) {

                // Only the first "=" splits, so "a=b=c" maps a to "b=c"; a pair without "=" gives
                // idx -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
                int idx = chaveValor.indexOf("=");

                // A repeated key keeps its first position but takes the last value; URLDecoder
                // also turns "+" into a space.
                parametros.put(
                        URLDecoder.decode(chaveValor.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(chaveValor.substring(idx + 1), "UTF-8")
                );
            }

            return parametros;

        }

        return null;

    }
}
