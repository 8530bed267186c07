/*
 * Shows an always-on-top, non-resizable modal window that reports the module installation and
 * whether the connection to the Peldedex service succeeded. The constructor only records the
 * outcome and the logo resource and sets window properties. run builds every panel and shows the
 * window, so nothing appears until run is called. The logo sits at the top, the message rows in
 * the middle and an Ok button at the bottom. Pressing Ok sets the podeFechar flag on
 * PeldedexAppComunicacao to true and disposes the dialog.
 */
package com.peldedex.dfe.dialog;

import com.peldedex.dfe.app.PeldedexAppComunicacao;
import com.peldedex.dfe.defaults.Constantes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VerificarInstalacaoDialog extends DialogGeneric implements Runnable {

	private static final long serialVersionUID = -5512307550934586932L;

	private final URL urlLogo;
	private JPanel painelImagem;
	private JPanel painelCaixa;
	private JButton botaoOk;
	private JPanel painelBotoes;
	/**
	 * Chooses which second message row run shows: the success row when true, the error row
	 * otherwise.
	 */
	private Boolean conectouComSucesso;

	public VerificarInstalacaoDialog(Boolean conectouComSucesso) {
		setAlwaysOnTop(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		// Resolved through the system class loader, so the image must be on the application class
		// path under images/.
		this.urlLogo = ClassLoader.getSystemResource("images/logo.png");
		this.conectouComSucesso = conectouComSucesso;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
	}

	@Override
	public void run() {

		this.botaoOk = new JButton("Ok");
		// The flag is set before dispose, so any code waiting on the modal dialog already sees the
		// new value when the dialog closes.
		this.botaoOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				PeldedexAppComunicacao.setPodeFechar(Boolean.TRUE);
				dispose();
			}
		});

		this.painelBotoes = new JPanel();
		this.painelBotoes.setLayout(new FlowLayout(FlowLayout.RIGHT));
		this.painelBotoes.setBackground(Constantes.COR_APP);
		this.painelBotoes.add(this.botaoOk);
		
		Icon iconCloud = new ImageIcon(ClassLoader.getSystemResource("images/cloud.png"));
    Icon iconSucesso = new ImageIcon(ClassLoader.getSystemResource("images/success_cloud.png"));
    Icon iconFalha = new ImageIcon(ClassLoader.getSystemResource("images/error_cloud.png"));

    // Stacks the message rows vertically: the installation row always comes first, followed by
    // exactly one of the success or error rows.
    painelCaixa = new JPanel();
    painelCaixa.setLayout(new BoxLayout(painelCaixa, BoxLayout.PAGE_AXIS));
		
    JPanel panelInstall = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panelInstall.add(new JLabel(iconCloud), BorderLayout.WEST);  
    panelInstall.add(new JLabel("Parabéns! O Módulo de Comunicação com certificado foi instalado com sucesso"
    													), BorderLayout.CENTER);
    
    JPanel panelSuccess = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panelSuccess.add(new JLabel(iconSucesso), BorderLayout.WEST);  
    panelSuccess.add(new JLabel("Conexão com o Peldedex estabelecida com sucesso. Volte ao site para continuar."), BorderLayout.CENTER);
    
    JPanel panelError = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panelError.add(new JLabel(iconFalha), BorderLayout.WEST);  
    panelError.add(new JLabel("Erro ao estabelecer conexão com o Peldedex. Volte ao site e fale com o suporte."), BorderLayout.CENTER);
    

    painelCaixa.add(panelInstall);
    
    if (this.conectouComSucesso ) {
    	painelCaixa.add(panelSuccess);
    } else {
      painelCaixa.add(panelError);
    }
		
		this.painelImagem = new JPanel();
		this.painelImagem.setBackground(Constantes.COR_APP);
		Icon icon = new ImageIcon(this.urlLogo);
		this.painelImagem.add(new JLabel(icon), BorderLayout.CENTER);

		// The logo panel goes to the top, the buttons to the bottom and the messages fill the
		// centre.
		add(painelImagem, BorderLayout.NORTH);
		add(painelBotoes, BorderLayout.SOUTH);
		add(painelCaixa, BorderLayout.CENTER);
		// pack sizes the dialog to its components' preferred sizes, so the window fits the longest
		// message line.
		pack();
		// setModal is called before setVisible, so showing the dialog blocks the thread running
		// this method until the dialog is disposed.
		setModal(true);
		setVisible(true);
	}
}
