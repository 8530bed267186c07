package com.peldedex.dfe.dialog;

import javax.swing.JOptionPane;

/**
 * Mensagem de erro da aplicação; o texto aceita HTML
 */
public class MensagenDeErroDialog {

    /**
     * Exibe a mensagem e retorna quando o diálogo é fechado.
     */
    public void showError(String mensagem) {
        JOptionPane.showMessageDialog(null, "<html>" + mensagem + "</html>",
                "Módulo de Comunicação com certificado", JOptionPane.ERROR_MESSAGE);
    }
}
