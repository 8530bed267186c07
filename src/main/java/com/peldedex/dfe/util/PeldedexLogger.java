/*
 * Provides one lazily created java.util.logging Logger that writes rotating HTML log files under
 * the configuration folder's Logs subfolder. The first instance() call runs configurar, which sets
 * the level from the debug flag and attaches a UTF-8 FileHandler with an HTML formatter. Later
 * calls return the same Logger. If the handler cannot be set up, an error dialog is shown and the
 * application exits.
 */
package com.peldedex.dfe.util;

import com.peldedex.dfe.app.PeldedexApp;
import com.peldedex.dfe.app.PeldedexAppComunicacao;
import com.peldedex.dfe.dialog.MensagenDeErroDialog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PeldedexLogger {
    private static Logger LOGGER;

    /**
     * Retorna instancia singleton da classe de Log.
     *
     * @return o logger da aplicação
     */
    public static Logger instance() {
        if (LOGGER == null) {
            configurar();
        }
        return LOGGER;

    }

    private static void configurar() {
        LOGGER = Logger.getLogger(PeldedexAppComunicacao.class.getName());

        String logFile = null;

        // Debug mode keeps every level, including the FINE request and response XML, in a separate
        // "Log - Debug" file set; otherwise only INFO and above are written.
        if (PeldedexApp.isDebugging()) {
            LOGGER.setLevel(Level.ALL);
            logFile = PathUtils.getDiretorioDeConfiguracao("Logs") + File.separator + "Log - Debug.%g.html";
        } else {
            LOGGER.setLevel(Level.INFO);
            logFile = PathUtils.getDiretorioDeConfiguracao("Logs") + File.separator + "Log.%g.html";
        }

        try {
            int maxLogFileSize = 5 * 1000 * 1000; // 5MB
            int maxLogFiles = 5;

            // %g is the generation number, so there are up to 5 files of 5,000,000 bytes each,
            // Log.0.html to Log.4.html, rotating when one fills; append=true keeps existing
            // content across restarts.
            FileHandler fh = new FileHandler(logFile, maxLogFileSize, maxLogFiles, true);
            fh.setEncoding(StandardCharsets.UTF_8.toString());
            LOGGER.addHandler(fh);

            Formatter formatter = new Formatter() {

                SimpleDateFormat logTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                // Argument positions 1 to 5 are time, source, level, message and stack trace, and
                // the level is printed before the source, so a line reads time, [level], source,
                // then the message in its own div.
                String format = "<p><div><strong>%1$s</strong> [%3$s] %2$s</div><div>%4$s</div>%5$s</p>\r\n";

                @Override
                public synchronized String format(LogRecord record) {
                    cal.setTimeInMillis(record.getMillis());

                    String source = "";
                    // The class and method name appear only in debug mode; in normal mode the
                    // source column stays empty.
                    if (PeldedexApp.isDebugging()) {
                        if (record.getSourceClassName() != null) {
                            source = record.getSourceClassName();
                            if (record.getSourceMethodName() != null) {
                                source += " " + record.getSourceMethodName();
                            }
                        } else {
                            source = record.getLoggerName();
                        }
                    }

                    // Escaped, so XML or markup in the text shows as written in the HTML log.
                    String message = escaparHtml(formatMessage(record));

                    String throwable = "";
                    if (record.getThrown() != null) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        pw.println();
                        record.getThrown().printStackTrace(pw);
                        pw.close();
                        throwable = "<pre>\n" + escaparHtml(sw.toString()) + "\n</pre>";
                    }

                    return String.format(format,
                            logTime.format(cal.getTime()),
                            source,
                            record.getLevel().getLocalizedName(),
                            message,
                            throwable);
                }
            };
            fh.setFormatter(formatter);

        } catch (Exception e) {
            new MensagenDeErroDialog().showError("Erro ao inicializar arquivo de Logs da aplicação. Entre em contato com a equipe de suporte.");
            System.exit(1);
        }

    }

    /**
     * & is replaced first so the entities added for < and > are not escaped again, turning "<a &
     * b>" into "&lt;a &amp; b&gt;"; a null text prints as "null".
     */
    private static String escaparHtml(String texto) {
        return String.valueOf(texto).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
