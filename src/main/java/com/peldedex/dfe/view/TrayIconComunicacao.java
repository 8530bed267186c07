/*
 * Puts an icon in the system tray with a popup menu for the certificate configuration dialog and
 * for exit, and shows a startup balloon. The icon lives in a static field so exibirMensagem can
 * post notifications from anywhere. When the tray is unsupported or adding the icon fails, the
 * field stays null and those notifications are skipped without error.
 */
package com.peldedex.dfe.view;

import com.peldedex.dfe.app.PeldedexAppComunicacao;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class TrayIconComunicacao {

    private static TrayIcon trayIcon;

    public TrayIconComunicacao(PeldedexAppComunicacao app) throws Throwable {
        init(app);
    }

    /**
     * Inicializa o tray icon do sistema
     */
    private void init(PeldedexAppComunicacao app) throws Throwable {
        // Cleared first so an unsupported or failed setup never leaves an icon from an earlier
        // instance in use.
        trayIcon = null;

        if (SystemTray.isSupported()) {

            SystemTray tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("images/icon.png"));
            ActionListener actionListenerFechar = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ends the whole JVM with status 0, not just the tray icon.
                    System.exit(0);
                }
            };

            MenuItem exitItem = new MenuItem("Fechar aplicação");
            exitItem.addActionListener(actionListenerFechar);

            MenuItem miConfiguracao = new MenuItem("Configuração de Certificado");
            miConfiguracao.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PeldedexAppComunicacao.mostrarDlgConfiguracao();
                }
            });

            PopupMenu popup = new PopupMenu();
            popup.add(miConfiguracao);
            popup.add(exitItem);

            trayIcon = new TrayIcon(image, "Módulo de Comunicação com certificado", popup);
            // Scales the image to the size used by the platform's tray.
            trayIcon.setImageAutoSize(true);
            try {
                tray.add(trayIcon);
                // Sent only after tray.add succeeds, so the balloon has an icon to attach to.
                exibirMensagem("Peldedex", "Módulo de Comunicação com certificado em execução");
            } catch (AWTException e) {
                finalize();
                // Not shown, so exibirMensagem does nothing; the caller reports the failure.
                trayIcon = null;
                // Rethrown to the constructor's caller, which therefore gets no instance.
                throw e;
            }
        }

    }

    public static void exibirMensagem(String title, String message) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
        }
    }

}
