/*
 * Shows a single-selection list of certificate descriptions for a CNPJ and records the chosen
 * index in a static field. The caller runs the dialog through run and then reads
 * getIndiceDoCertificadoSelecionado. All instances share that value, and each run replaces it.
 */
package com.peldedex.dfe.dialog;

import com.peldedex.dfe.util.FormatUtils;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lista os certificados para o usuário escolher o da empresa
 */
public class SelecionarCertificadoDialog implements Runnable {

    /**
     * Starts at -1 and keeps the result of the last run until the next one.
     */
    private static int indiceDoCertificadoSelecionado = -1;

    private final DefaultListModel<String> certificados;
    private final String cnpj;

    public SelecionarCertificadoDialog(DefaultListModel<String> certificados, String cnpj) {
        this.certificados = certificados;
        this.cnpj = cnpj;
    }

    @Override
    public void run() {
        JList<String> lista = new JList<>(certificados);
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the first entry. JList ignores this index on an empty model, and pressing OK
        // with nothing selected then yields -1.
        lista.setSelectedIndex(0);
        JPanel painel = new JPanel(new BorderLayout());
        painel.add(new JLabel("Selecione o certificado para o CNPJ " + FormatUtils.formatarCnpjOuCpf(cnpj)), BorderLayout.NORTH);
        painel.add(new JScrollPane(lista), BorderLayout.CENTER);
        int opcao = JOptionPane.showConfirmDialog(null, painel, "Seleção de certificado",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any answer other than OK, including closing the window, stores -1.
        indiceDoCertificadoSelecionado = opcao == JOptionPane.OK_OPTION ? lista.getSelectedIndex() : -1;
    }

    /**
     * @return o índice escolhido, ou -1 quando cancelado
     */
    public static int getIndiceDoCertificadoSelecionado() {
        return indiceDoCertificadoSelecionado;
    }
}
