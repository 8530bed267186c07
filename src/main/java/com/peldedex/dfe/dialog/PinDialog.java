/*
 * Asks for a certificate's password in an OK/Cancel dialog labelled with the certificate's
 * emitidoPara, and returns the typed text.
 */
package com.peldedex.dfe.dialog;

import com.peldedex.dfe.model.peldedex.CertificadoPeldedex;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Solicita a senha (PIN) do certificado
 */
public class PinDialog {

    /**
     * @return a senha digitada, ou null quando cancelado
     */
    public static String showPinDialog(CertificadoPeldedex certificado) {
        JPasswordField campoSenha = new JPasswordField(20);
        JPanel painel = new JPanel();
        painel.setLayout(new BoxLayout(painel, BoxLayout.PAGE_AXIS));
        painel.add(new JLabel("Informe a senha do certificado " + certificado.getEmitidoPara()));
        painel.add(campoSenha);
        int opcao = JOptionPane.showConfirmDialog(null, painel, "Senha do certificado",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the window both return null. OK with an empty field returns an empty
        // string, not null.
        if (opcao != JOptionPane.OK_OPTION) {
            return null;
        }
        return new String(campoSenha.getPassword());
    }
}
