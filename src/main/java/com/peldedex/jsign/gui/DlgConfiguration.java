/*
 * Shows a modal Swing dialog where the user picks a signing certificate and manages the PKCS11
 * driver files stored in the JSign configuration. A background poller refreshes the list of
 * available providers about once a second. Selecting a provider loads its key store helpers into
 * the certificate table, and selecting a certificate stores it in keyStoreHelper and fills the
 * summary panel. The table models read the list fields of this class on every call, so the code
 * refreshes a table by replacing a field and repainting. Callers construct the dialog, call
 * start(), and after it closes read getReturnStatus() and getKeyStoreHelper().
 */
package com.peldedex.jsign.gui;

import com.peldedex.dfe.dialog.DialogGeneric;
import com.peldedex.dfe.util.PeldedexLogger;
import com.peldedex.jsign.JSign;
import com.peldedex.jsign.keystore.KeyStoreHelper;
import com.peldedex.jsign.model.AvailableProvider;
import com.peldedex.jsign.util.CertificateFinder;
import com.peldedex.jsign.util.CertificateUtils;
import com.peldedex.jsign.util.EntityColumnWidthTableModel;
import com.peldedex.jsign.util.EntityTableModel;
import com.peldedex.jsign.util.JFrameUtils;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Calls go in this order: the constructor, then start() to reset and show the dialog, then the two
 * getters once the dialog has closed.
 */
public class DlgConfiguration extends DialogGeneric {

	private static final long serialVersionUID = 1L;
	/**
	 * These values are stored in returnStatus by doClose. RET_CANCEL is also the initial value, so
	 * a dialog that never closes through OK reports cancel.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	/**
	 * This is null in the main() preview. Of the uses below, only the PKCS11 drivers model checks
	 * for null.
	 */
	private JSign jSign = null;
	/**
	 * The providers table model returns this field itself, so the poller swaps in a new list
	 * instead of editing this one. reset() replaces it with an empty list.
	 */
	private List<AvailableProvider> availableProviders = new ArrayList<>();
	/**
	 * The chosen certificate. Only onSelectCertificate sets it, and only with a non-null value.
	 * reset() does not clear it, so a later start() on the same instance shows it again.
	 */
	private KeyStoreHelper keyStoreHelper = null;
	private int returnStatus = RET_CANCEL;
	/**
	 * The provider row selected most recently, read again on every provider selection change.
	 */
	private AvailableProvider availableProvider;
	/**
	 * Read directly by the certificate table model. It stays null until reset() or a provider
	 * selection fills it.
	 */
	private List<KeyStoreHelper> keyStoresHelpersAvailable;
	/**
	 * Built in init() around their tables and backed by the list fields above.
	 */
	private EntityTableModel<File> tblPkcs11DriversModel;
	private EntityTableModel<AvailableProvider> tblAvailableProvidersModel;
	private EntityColumnWidthTableModel<KeyStoreHelper> tblCertificatesModel;
	/**
	 * The polling job, created anew by each start(). doClose calls its stop() to end the loop.
	 */
	private CertificateFinder certificateFinder;

	/**
	 * Creates new form DlgConfiguration
	 */
	public DlgConfiguration(java.awt.Frame parent, boolean modal, JSign jSign) {
		super(parent, modal);
		this.jSign = jSign;
		// initComponents must run before init(), because init() attaches models and listeners to
		// the tables it creates.
		initComponents();
		init();
	}

	/**
	 * Builds and lays out every widget. The listeners attached here only forward to the handler
	 * methods further down.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// Components are created first and laid out further down. Their fields are declared at the
		// end of the class.
		btnOK = new JButton();
		btnCancel = new JButton();
		tbPanel = new JTabbedPane();
		pnTabConfiguration = new JPanel();
		lblProviders = new JLabel();
		spTblAvailableProviders = new JScrollPane();
		tblAvailableProviders = new JTable();
		lblCertificates = new JLabel();
		spTblCertificates = new JScrollPane();
		tblCertificates = new JTable();
		pnTabPkcs11 = new JPanel();
		spTblPkcs11Drivers = new JScrollPane();
		tblPkcs11Drivers = new JTable();
		btnAddPkcs11Driver = new JButton();
		btnDeletePkcs11Driver = new JButton();
		jPanel1 = new JPanel();
		spTblCertificateInfo = new JScrollPane();
		taCertificateInfo = new JTextArea();
		jLabel1 = new JLabel();
		txtCertificateType = new JTextField();
		jLabel2 = new JLabel();
		txtCertificateDescription = new JTextField();

		// Closing from the window frame goes through doClose(RET_CANCEL), as Cancel does, so the
		// polling thread stops and no earlier RET_OK is kept.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});
		setTitle("Configuração de Certificado");

		btnOK.setText("Concluir");
		btnOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOKActionPerformed(evt);
			}
		});

		btnCancel.setText("Cancelar");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		pnTabConfiguration.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		lblProviders.setText("Providers:");

		// A two-column placeholder model. init() later builds the entity model around this table.
		tblAvailableProviders.setModel(new DefaultTableModel(new Object [][] {

		}, new String [] {
				"Tipo", "Descrição"
		}) {
			Class[] types = new Class [] {
					String.class, String.class
			};

			public Class getColumnClass(int columnIndex) {
				return types [columnIndex];
			}
		});
		// With single selection, getEntitySelected always refers to one provider row.
		tblAvailableProviders.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		spTblAvailableProviders.setViewportView(tblAvailableProviders);

		lblCertificates.setText("Lista de certificados:");

		// A read-only placeholder with the same two headings that the init() model returns.
		tblCertificates.setModel(new DefaultTableModel(new Object [][] {

		}, new String [] {
				"Certificado do Usuário", "Certificado do Emissor"
		}) {
			Class[] types = new Class [] {
					String.class, String.class
			};
			boolean[] canEdit = new boolean [] {
					false, false
			};

			public Class getColumnClass(int columnIndex) {
				return types [columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});
		// AUTO_RESIZE_OFF keeps the preferred column widths, and the scroll pane scrolls
		// horizontally when the columns are wider than the view.
		tblCertificates.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		tblCertificates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		tblCertificates.getTableHeader().setReorderingAllowed(false);
		spTblCertificates.setViewportView(tblCertificates);
		// These preferred widths are 188 each, while the init() model declares 190 and 310.
		tblCertificates.getColumnModel().getColumn(0).setPreferredWidth(188);
		tblCertificates.getColumnModel().getColumn(1).setPreferredWidth(188);

		// The providers label and table sit above the certificates label and table. The providers
		// table is fixed at 150 px high and the certificates table takes the remaining height.
		GroupLayout pnTabConfigurationLayout = new GroupLayout(pnTabConfiguration);
		pnTabConfiguration.setLayout(pnTabConfigurationLayout);
		pnTabConfigurationLayout.setHorizontalGroup(
				pnTabConfigurationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnTabConfigurationLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(pnTabConfigurationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(pnTabConfigurationLayout.createSequentialGroup()
										.addGroup(pnTabConfigurationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(spTblAvailableProviders, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
												.addComponent(spTblCertificates, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
												.addGroup(pnTabConfigurationLayout.createSequentialGroup()
														.addComponent(lblCertificates)
														.addGap(0, 0, Short.MAX_VALUE)))
										.addContainerGap())
										.addGroup(pnTabConfigurationLayout.createSequentialGroup()
												.addComponent(lblProviders)
												.addGap(68, 419, Short.MAX_VALUE))))
				);
		pnTabConfigurationLayout.setVerticalGroup(
				pnTabConfigurationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnTabConfigurationLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblProviders)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(spTblAvailableProviders, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblCertificates)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(spTblCertificates, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
						.addContainerGap())
				);

		tbPanel.addTab("Configuração", pnTabConfiguration);

		// A one-column placeholder for the list of driver files.
		tblPkcs11Drivers.setModel(new DefaultTableModel(new Object [][] {

		}, new String [] {
				"Driver"
		}));
		tblPkcs11Drivers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		spTblPkcs11Drivers.setViewportView(tblPkcs11Drivers);

		btnAddPkcs11Driver.setText("Adicionar");
		btnAddPkcs11Driver.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddPkcs11DriverActionPerformed(evt);
			}
		});

		btnDeletePkcs11Driver.setText("Excluir");
		btnDeletePkcs11Driver.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnDeletePkcs11DriverActionPerformed(evt);
			}
		});

		// The drivers table is on the left and the Add and Delete buttons are stacked on the
		// right. The buttons share a non-resizable parallel group with an unbounded maximum, so
		// both take the width of the wider one.
		GroupLayout pnTabPkcs11Layout = new GroupLayout(pnTabPkcs11);
		pnTabPkcs11.setLayout(pnTabPkcs11Layout);
		pnTabPkcs11Layout.setHorizontalGroup(
				pnTabPkcs11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnTabPkcs11Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(spTblPkcs11Drivers, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(pnTabPkcs11Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(btnAddPkcs11Driver, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(btnDeletePkcs11Driver, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addContainerGap())
				);
		pnTabPkcs11Layout.setVerticalGroup(
				pnTabPkcs11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnTabPkcs11Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(pnTabPkcs11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(spTblPkcs11Drivers, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
								.addGroup(pnTabPkcs11Layout.createSequentialGroup()
										.addComponent(btnAddPkcs11Driver)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnDeletePkcs11Driver)
										.addGap(0, 261, Short.MAX_VALUE)))
										.addContainerGap())
				);

		tbPanel.addTab("PKCS11", pnTabPkcs11);

		// The summary of the chosen certificate (type, description and subject DN parts), filled
		// by onSelectCertificate.
		jPanel1.setBorder(BorderFactory.createTitledBorder("Certificado Configurado"));

		taCertificateInfo.setEditable(false);
		taCertificateInfo.setColumns(20);
		taCertificateInfo.setRows(5);
		spTblCertificateInfo.setViewportView(taCertificateInfo);

		jLabel1.setText("Tipo:");

		txtCertificateType.setEditable(false);

		jLabel2.setText("Descrição:");

		txtCertificateDescription.setEditable(false);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(spTblCertificateInfo)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(jLabel1)
										.addGap(3, 3, 3)
										.addComponent(txtCertificateType, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabel2)
										.addGap(6, 6, 6)
										.addComponent(txtCertificateDescription)))
										.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(txtCertificateType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel2)
								.addComponent(txtCertificateDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(spTblCertificateInfo, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
								.addGap(22, 22, 22))
				);

		// The summary panel is on top at 149 px, the tabs are below it, and OK and Cancel are
		// right-aligned at the bottom.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(tbPanel)
								.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnCancel)))
										.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tbPanel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(btnCancel)
								.addComponent(btnOK))
								.addContainerGap())
				);

		// Pressing Enter activates btnOK while it is enabled, so Enter goes through the same
		// handler as a click.
		getRootPane().setDefaultButton(btnOK);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOKActionPerformed
		// This check refuses to close while no certificate is chosen, shows an error and keeps the
		// dialog open.
		if (keyStoreHelper == null) {
			JFrameUtils.showErro("Erro de validação", "Por favor, deve-se selecionar algum certificado!");
		} else {
			doClose(RET_OK);
		}
	}//GEN-LAST:event_btnOKActionPerformed

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_btnCancelActionPerformed

	private void btnAddPkcs11DriverActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddPkcs11DriverActionPerformed
		// Lets the user pick exactly one library file. If the chooser is approved the file goes to
		// addPkcs11Driver; if it is cancelled nothing changes.
		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(true);

		FileNameExtensionFilter filter =
				new FileNameExtensionFilter("Biblioteca PKCS11 do TOKEN (*.dll,*.dylib,*.so)", "dll", "dylib", "so", "so.8", "so.8.0", "so.1", "so.2");

		// The filter is set as the current one and also added to the choosable list. The
		// accept-all filter stays available for names the filter does not match.
		fc.setFileFilter(filter);
		fc.addChoosableFileFilter(filter);

		int result = fc.showOpenDialog(DlgConfiguration.this);

		if (result == JFileChooser.APPROVE_OPTION) {
			addPkcs11Driver(fc.getSelectedFile());
		}
	}//GEN-LAST:event_btnAddPkcs11DriverActionPerformed

	private void btnDeletePkcs11DriverActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeletePkcs11DriverActionPerformed
		// With no row selected nothing happens. resetPkcs11Drivers also disables this button in
		// that state.
		File pkcs11Driver = tblPkcs11DriversModel.getEntitySelected();

		if (pkcs11Driver != null) {
			deletePkcs11Driver(pkcs11Driver);
		}
	}//GEN-LAST:event_btnDeletePkcs11DriverActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The standalone preview tries the Nimbus look and feel. Any failure is logged and the
		// default look and feel stays.
		try {
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(DlgConfiguration.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(DlgConfiguration.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(DlgConfiguration.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(DlgConfiguration.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}

		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The dialog gets a null JSign and is shown without start(), so no poller thread
				// runs.
				DlgConfiguration dialog = new DlgConfiguration(new javax.swing.JFrame(), true, null);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					// Closing the preview window also ends the JVM, after the dialog's own close
					// listener.
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	public void start() {
		try {
			// Clears the selections and lists left by an earlier run before anything is shown.
			reset();

			// OK starts disabled, and only onSelectCertificate enables it again.
			btnOK.setEnabled(false);

			// A certificate kept from an earlier start() on this instance is shown again and
			// re-enables OK.
			if (keyStoreHelper != null) {
				onSelectCertificate(keyStoreHelper);
			}


			final DlgLoading loading = new DlgLoading(this, true);

			// Polls the available providers about once a second until stop() is called from
			// doClose. Each pass replaces availableProviders on the event thread. The provider table
			// model reads that field through getEntities, so the new list appears after updateUI.
			certificateFinder = new CertificateFinder() {
				@Override
				public void run() {
					try {
						// True only on the first pass, so the loading indicator thread starts once
						// per start().
						boolean aguardandoCarregar = true;

						while (!isStop()) {
							PeldedexLogger.instance().log(Level.FINE, "Aguardando carregar " + aguardandoCarregar);

							if (aguardandoCarregar) {
								// The loading dialog is opened on its own thread so that the
								// provider fetch below does not wait for it. That thread also
								// queues a repaint of the providers table.
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										PeldedexLogger.instance().log(Level.FINE, "Iniciou a thread para exibir o loading");
										// Thread para abrir o loading
										loading.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
										loading.setVisible(true);
										loading.setAlwaysOnTop(true);
										loading.setAlwaysOnTop(true);
										loading.setResizable(false);
										loading.setLocationRelativeTo(getRootPane());

										java.awt.EventQueue.invokeLater(new Runnable() {
											@Override
											public void run() {
												PeldedexLogger.instance().log(Level.FINE, "Tentando atualizar a UI");
												tblAvailableProviders.updateUI();
												PeldedexLogger.instance().log(Level.FINE, "Terminou de atualizar a UI");
											}
										});
									}
								});
								t.start();
							}

							try {
								PeldedexLogger.instance().log(Level.FINE, "Tentando obter os providers disponíveis");
								// The fetch runs on the poller thread, off the event thread. The
								// result is handed over through invokeLater so that the field swap
								// and the repaint both happen on the event thread.
								final List<AvailableProvider> providers = jSign.getManager().getConfigurationManager().getAvailableProviders(jSign.getConfiguration());
								PeldedexLogger.instance().log(Level.FINE, "Terminou de obter os providers disponíveis");
								java.awt.EventQueue.invokeLater(new Runnable() {
									@Override
									public void run() {
										availableProviders = providers;
										tblAvailableProviders.updateUI();
									}
								});
							} catch (Exception e) {
								// A failed fetch is only logged. The previous list stays in place
								// and the next pass tries again.
								PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao atualizar a UI. " + e.getMessage());
							} finally {
								// Runs after every pass, whether the fetch succeeded or failed.
								loading.setVisible(false);
							}

							aguardandoCarregar = false;

							try {
								// Each pass is followed by a wait of about one second. An
								// interrupt is logged and the loop goes on, checking isStop()
								// again.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao esperar o carregamento. " + e.getMessage());
								e.printStackTrace();
							}

						}

						PeldedexLogger.instance().log(Level.FINE, "Terminou a busca de certificados");
					} catch (Exception e) {
						// Any other exception escapes the loop and ends polling for this start().
						PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro no processo de atualizção da UI. " + e.getMessage());
					}
				}

			};

			// The poller runs on its own thread. Only certificateFinder.stop(), called by doClose,
			// ends the loop.
			threadCertificateFinder = new Thread(certificateFinder);
			threadCertificateFinder.start();

			pack();
			JFrameUtils.setCenterLocation(this);
			// The dialog is shown last, after the poller has started. For a modal dialog this call
			// returns only after the dialog has closed.
			super.setVisible(true);
		} catch (Exception e) {
			// If setup fails, the failure is logged and returnStatus keeps whatever value it
			// already had.
			PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao iniciar o dialog de seleção de certificado (JSIGN_ERROR). " + e.getMessage());
		}
	}

	public int getReturnStatus() {
		// Only the OK path with a chosen certificate yields RET_OK. Every other close, and a
		// dialog that never closed, gives RET_CANCEL.
		return returnStatus;
	}

	/**
	 * Used by OK, Cancel and the window's close box. It records the result and stops the polling
	 * thread before hiding and disposing the dialog.
	 */
	private void doClose(int retStatus) {
		// Set before disposing, so the value is ready when the caller's setVisible returns.
		returnStatus = retStatus;

		// certificateFinder is null when start() was never called, as in the main() preview.
		if (certificateFinder != null) {
			certificateFinder.stop();
		}

		super.setVisible(false);
		super.dispose();
	}

	private void onSelectAvailableProvider() {
		// Clearing this selection fires the certificate listener with no row selected.
		// onSelectCertificate ignores null, so keyStoreHelper and the summary stay as they were.
		tblCertificates.getSelectionModel().clearSelection();
		// This is null when the provider selection was cleared. Nothing else then happens, and the
		// certificate table keeps the previous list.
		availableProvider = tblAvailableProvidersModel.getEntitySelected();

		if (availableProvider != null) {
			try {
				// Replacing the field is what the certificate model reads on its next repaint.
				keyStoresHelpersAvailable = jSign.getManager().getConfigurationManager().getKeyStoresHelpersAvailable(availableProvider);

				if (keyStoresHelpersAvailable.size() > 0) {
					tblCertificates.updateUI();

					// A lone certificate is selected automatically. That fires the certificate
					// listener, which stores it and enables OK.
					if (keyStoresHelpersAvailable.size() == 1) {
						tblCertificates.getSelectionModel().setSelectionInterval(0, 0);
					}
				} else {
					// Clearing the selection here runs this method again, and the second run stops
					// at the null check.
					tblAvailableProviders.getSelectionModel().clearSelection();
					JFrameUtils.showAlerta("Nenhum certicado disponível", "Não foi possível encontrar nenhum certificado disponível para o provider selecionado!", this);
				}
			} catch (Exception e) {
				// The error is logged and shown, and the provider selection stays as it is.
				PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao obter os providers disponíveis. " + e.getMessage());
				JFrameUtils.showErro("Erro", e.getMessage());
			}
		}
	}

	private void onSelectCertificate(KeyStoreHelper keyStoreHelperSelected) {
		// A null argument, from a cleared selection, leaves the previous choice and summary
		// unchanged.
		if (keyStoreHelperSelected != null) {
			keyStoreHelper = keyStoreHelperSelected;
			btnOK.setEnabled(true);

			java.security.cert.X509Certificate certificate = keyStoreHelperSelected.getCertificate();

			txtCertificateType.setText(keyStoreHelperSelected.getType().name());
			txtCertificateDescription.setText(keyStoreHelperSelected.getDescription());

			taCertificateInfo.setText("");

			// The subject DN is split on commas and its parts are written in reverse order, one
			// per line. For example, "CN=A, O=B, C=X" is shown as C=X, then O=B, then CN=A.
			String[] items = certificate.getSubjectDN().getName().split(",");
			for (int i = items.length - 1; i >= 0; i--) {
				taCertificateInfo.append(items[i].trim() + "\n");
			}
		}
	}

	private void addPkcs11Driver(File pkcs11Driver) {
		try {
			// The manager stores the file in the configuration. fireTableDataChanged then makes
			// the table re-read getEntities, which returns that configuration's list.
			jSign.getManager().getPkcs11Manager().addPkcs11Driver(jSign.getConfiguration(), pkcs11Driver);
			tblPkcs11DriversModel.fireTableDataChanged();
		} catch (Exception e) {
			PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao adicionar um driver PKCS11. " + e.getMessage());
			// On error the file is not shown in the list, and the message is logged and displayed.
			JFrameUtils.showErro("Erro", e.getMessage());
		}
	}

	private void deletePkcs11Driver(File pkcs11Driver) {
		try {
			jSign.getManager().getPkcs11Manager().deletePkcs11Driver(jSign.getConfiguration(), pkcs11Driver);
			// After the removal the table is refreshed, and the selection is cleared with Delete
			// disabled because the removed row is gone.
			tblPkcs11DriversModel.fireTableDataChanged();
			resetPkcs11Drivers();
		} catch (Exception e) {
			PeldedexLogger.instance().log(Level.SEVERE, "Ocorreu um erro ao remover um driver PKCS11. " + e.getMessage());
			JFrameUtils.showErro("Erro", e.getMessage());
		}
	}

	private void init() {
		// Each getEntities reads its field when it is called, so start() and the poller never need
		// to rebuild these models.
		tblAvailableProvidersModel = new EntityColumnWidthTableModel<AvailableProvider>(tblAvailableProviders) {
			private static final long serialVersionUID = 1L;

			@Override
			public String[] getColumns() {
				return new String[] {"Tipo", "Descrição"};
			}

			@Override
			public List<AvailableProvider> getEntities() {
				return availableProviders;
			}

			@Override
			public Object getValueAt(AvailableProvider entity, int columnIndex) {
				switch (columnIndex) {
				case 0:
					return entity.getType();
				case 1:
					return entity.getDescription();
				}

				// Column indexes other than 0 and 1 yield null.
				return null;
			}

			@Override
			public Integer[] getColumnsWidth() {
				return new Integer[] {40, 350};
			}
		};

		tblAvailableProviders.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onSelectAvailableProvider();
			}
		});

		tblCertificatesModel = new EntityColumnWidthTableModel<KeyStoreHelper>(tblCertificates) {
			private static final long serialVersionUID = 1L;

			@Override
			public Integer[] getColumnsWidth() {
				return new Integer[] {190, 310};
			}

			@Override
			public String[] getColumns() {
				return new String[] {"Certificado do Usuário", "Certificado do Emissor"};
			}

			@Override
			public List<KeyStoreHelper> getEntities() {
				return keyStoresHelpersAvailable;
			}

			@Override
			public Object getValueAt(KeyStoreHelper entity, int columnIndex) {
				switch (columnIndex) {
				case 0:
					// Both columns show only the CN that CertificateUtils extracts, taken from the
					// subject DN and from the issuer principal respectively.
					return CertificateUtils.getCertificateCN(entity.getCertificate().getSubjectDN().getName());
				case 1:
					return CertificateUtils.getCertificateCN(entity.getCertificate().getIssuerX500Principal().getName());
				}

				return null;
			}
		};

		tblCertificates.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getEntitySelected can yield null when the selection is cleared, and
				// onSelectCertificate ignores that case.
				onSelectCertificate(tblCertificatesModel.getEntitySelected());
			}
		});

		tblPkcs11DriversModel = new EntityTableModel<File>(tblPkcs11Drivers) {
			private static final long serialVersionUID = 1L;

			@Override
			public String[] getColumns() {
				return new String[] {"Driver"};
			}

			@Override
			public List<File> getEntities() {
				// The standalone preview (main) has no JSign, so it lists no drivers.
				return jSign == null ? new ArrayList<File>() : jSign.getConfiguration().getPkcs11Drivers();
			}

			@Override
			public Object getValueAt(File entity, int columnIndex) {
				switch (columnIndex) {
				case 0:
					// The table shows the absolute path of each driver file.
					return entity.getAbsoluteFile();
				}

				return null;
			}
		};

		tblPkcs11Drivers.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Any selection enables Delete. Only resetPkcs11Drivers disables it again.
				if (tblPkcs11Drivers.getSelectedRowCount() > 0) {
					btnDeletePkcs11Driver.setEnabled(true);
				}
			}
		});
	}

	private void reset() {
		// Selections are cleared before the lists are swapped. The cleared provider selection runs
		// onSelectAvailableProvider, which stops at its null check.
		tblCertificates.getSelectionModel().clearSelection();
		tblAvailableProviders.getSelectionModel().clearSelection();

		// Fresh empty lists. The poller fills the providers list, and a provider selection fills
		// the helpers list.
		availableProviders = new ArrayList<AvailableProvider>();
		keyStoresHelpersAvailable = new ArrayList<KeyStoreHelper>();

		resetPkcs11Drivers();
	}

	private void resetPkcs11Drivers() {
		// Clearing the drivers selection and disabling Delete keep the button from acting on a row
		// that is gone.
		tblPkcs11Drivers.clearSelection();
		btnDeletePkcs11Driver.setEnabled(false);
	}

	public KeyStoreHelper getKeyStoreHelper() {
		// Can be non-null even when getReturnStatus() is RET_CANCEL, because Cancel and closing
		// the window do not clear it.
		return keyStoreHelper;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton btnAddPkcs11Driver;
	private JButton btnCancel;
	private JButton btnDeletePkcs11Driver;
	private JButton btnOK;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JLabel lblCertificates;
	private JLabel lblProviders;
	private JPanel pnTabConfiguration;
	private JPanel pnTabPkcs11;
	private JScrollPane spTblAvailableProviders;
	private JScrollPane spTblCertificateInfo;
	private JScrollPane spTblCertificates;
	private JScrollPane spTblPkcs11Drivers;
	private JTextArea taCertificateInfo;
	private JTabbedPane tbPanel;
	private JTable tblAvailableProviders;
	private JTable tblCertificates;
	private JTable tblPkcs11Drivers;
	private JTextField txtCertificateDescription;
	private JTextField txtCertificateType;
	// End of variables declaration//GEN-END:variables
	private Thread threadCertificateFinder;

}
