/*
 * Builds a dialog that reports that no digital certificate was found, lists the token drivers the
 * configuration manager says are installed, and links to a driver help page. The constructor lays
 * out the widgets, then attaches the link listener and the table model, then assigns the help URL.
 * The caller must then call start(), which loads the driver list, launches a background finder
 * that asks for MSCAPI key store helpers once per second, and shows the dialog. Every exit goes
 * through doClose, which records one of three return codes for getReturnStatus and stops the
 * finder. The finder reaches doClose through invokeLater when any helper appears, and the two
 * threads share only the finder's stop flag.
 */
package com.peldedex.jsign.gui;

import com.peldedex.dfe.dialog.DialogGeneric;
import com.peldedex.jsign.JSign;
import com.peldedex.jsign.keystore.MSCAPIKeyStoreHelper;
import com.peldedex.jsign.model.Token;
import com.peldedex.jsign.util.CertificateFinder;
import com.peldedex.jsign.util.EntityColumnWidthTableModel;
import com.peldedex.jsign.util.JFrameUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

public class DlgCertificateNotFound extends DialogGeneric {

    private static final long serialVersionUID = 1L;
    
    /**
     * Codes stored by doClose and read through getReturnStatus. RET_CANCEL equals the int default
     * 0, so it is also what the status reads before any close.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_CERTIFICATE_FOUND = 1;
    public static final int RET_OPEN_DLG_CONFIGURATION = 2;
    
    private int returnStatus;
    /**
     * Set by start() and null before it. The table model casts it to List, so the manager must
     * return a List, or getEntities throws ClassCastException.
     */
    private Collection<Token> tokensDriversInstalledOnSystem;
    /**
     * Read by start() for the label text and on every press of the link label, so it must be
     * non-null by then.
     */
    private URL urlDriversInstallationHelpPage;
    /**
     * Runs certificateFinder, and its loop ends only when the finder's stop flag is set.
     */
    private Thread threadCertificateFinder;
    private JSign jSign;
    /**
     * A new finder is made on each start(). Null means start() has not run, and doClose checks for
     * that.
     */
    private CertificateFinder certificateFinder;
    
    /**
     * Widgets must exist before init() attaches the listener and model to them. The help URL is
     * assigned last, and any exception from creating it is swallowed.
     */
    public DlgCertificateNotFound(Frame parent,
                                  boolean modal,
                                  JSign jSign) {
        
        super(parent, modal);
        
        this.jSign = jSign;
        
        initComponents();
        init();
        
        try {
            urlDriversInstallationHelpPage = new URL("http://driver.token.help.page.com");
        } catch (Exception e) {
        }
        
    }
    
    public JSign getJSign() {
        return jSign;
    }
    
    //CHECKSTYLE:OFF
    private void initComponents() {

        // Every widget is created before text, fonts, listeners and the GroupLayouts use them, so
        // a new widget must be assigned here first.
        pnHeader = new JPanel();
        lblHeaderDescription = new JLabel();
        lblHeaderTitle = new JLabel();
        lblHeaderIcon = new JLabel();
        jLabel4 = new JLabel();
        spTblTokensDrivers = new JScrollPane();
        tblTokensDrivers = new JTable();
        jLabel5 = new JLabel();
        jLabel7 = new JLabel();
        jLabel6 = new JLabel();
        btnConfigurationAdvanced = new JButton();
        btnClose = new JButton();
        lblDriversInstallationHelpPage = new JLabel();
        // Closing from the window frame goes through doClose as Fechar does, so the finder stops
        // and returnStatus is RET_CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent evt) {
                    doClose(RET_CANCEL);
                }
            });
        setTitle("Certificado não econtrado");
        pnHeader.setBackground(new Color(255, 255, 255));
        lblHeaderDescription.setFont(new Font("Tahoma", Font.PLAIN, 12));
        lblHeaderDescription.setText("Não foi possível encontrar nenhum certificado digital!");
        lblHeaderTitle.setFont(new Font("Tahoma", Font.BOLD, 18));
        lblHeaderTitle.setText("Ops...");
        // getResource returns null if /icons/alert.png is not on the classpath, and ImageIcon then
        // throws NullPointerException while the dialog is being built.
        lblHeaderIcon.setIcon(new ImageIcon(getClass().getResource("/icons/alert.png")));
        GroupLayout pnHeaderLayout = new GroupLayout(pnHeader);
        pnHeader.setLayout(pnHeaderLayout);
        // Icon on the left, title and description stacked to its right, then a trailing gap of at
        // least 228 that stretches.
        pnHeaderLayout.setHorizontalGroup(pnHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                          .addGroup(pnHeaderLayout.createSequentialGroup().addContainerGap().addComponent(lblHeaderIcon)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                    .addGroup(pnHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                              .addComponent(lblHeaderTitle)
                                                              .addComponent(lblHeaderDescription)).addContainerGap(228, Short.MAX_VALUE)));
        // The title starts 14 below the top gap, so the text block sits beside the icon rather
        // than level with its top.
        pnHeaderLayout.setVerticalGroup(pnHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(pnHeaderLayout.createSequentialGroup().addContainerGap()
                                                  .addGroup(pnHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                            .addGroup(pnHeaderLayout.createSequentialGroup().addGap(14, 14, 14)
                                                                      .addComponent(lblHeaderTitle)
                                                                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                      .addComponent(lblHeaderDescription))
                                                            .addComponent(lblHeaderIcon)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jLabel4.setText("- Verificamos que seu computador tem instalado o(s) seguinte(s) driver(s):");
        // Placeholder with no rows and two String columns. init() later passes this table to an
        // EntityColumnWidthTableModel with the same two headings.
        tblTokensDrivers.setModel(new DefaultTableModel(new Object[][] {
        }, new String[] {"Nome", "Descrição"}) {
                // getColumnClass indexes this array directly, so only column indexes 0 and 1 are
                // valid.
                Class[] types = new Class[] {String.class, String.class};
                @Override
                public Class getColumnClass(int columnIndex) {
                    return types[columnIndex];
                }
        });
        tblTokensDrivers.setRowSelectionAllowed(false);
        spTblTokensDrivers.setViewportView(tblTokensDrivers);
        jLabel5.setText("- Verique se o driver do seu dispositivo esta na lista superior?");
        jLabel7.setText(" - Se sim verifique se o dispositivo esta conectado corretamente no computador e tente novamente.");
        jLabel6.setText(" - Se não clique no link abaixo para ir para página de ajuda de instalação de drivers de dispositivos.");
        btnConfigurationAdvanced.setText("Configuração Avançada");
        btnConfigurationAdvanced.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnConfigurationAdvancedActionPerformed(evt);
                }
            });
        btnClose.setText("Fechar");
        btnClose.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnCloseActionPerformed(evt);
                }
            });
        lblDriversInstallationHelpPage.setForeground(new Color(51, 102, 255));
        // Placeholder text. start() overwrites it with the URL's string form, so a URL given
        // through the setter is what the user sees.
        lblDriversInstallationHelpPage.setText("http://driver.token.help.page.com");
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The header spans the full width. Below it sit the table, the hint labels (indented 10,
        // with the link indented 20), and a button row with Configuração Avançada on the left and
        // Fechar pushed right by a stretching gap.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                  .addComponent(pnHeader, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                  .addGroup(layout.createSequentialGroup().addContainerGap()
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                      .addComponent(spTblTokensDrivers)
                                                      .addGroup(layout.createSequentialGroup()
                                                                .addComponent(btnConfigurationAdvanced)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                                                                                 GroupLayout.DEFAULT_SIZE,
                                                                                 Short.MAX_VALUE).addComponent(btnClose))
                                                      .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                          .addComponent(jLabel4)
                                                                          .addComponent(jLabel5)
                                                                          .addGroup(layout.createSequentialGroup()
                                                                                    .addGap(10, 10, 10)
                                                                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                              .addComponent(jLabel7)
                                                                                              .addComponent(jLabel6)
                                                                                              .addGroup(layout.createSequentialGroup()
                                                                                                        .addGap(10, 10,
                                                                                                                10)
                                                                                                        .addComponent(lblDriversInstallationHelpPage)))))
                                                                .addGap(0, 0, Short.MAX_VALUE))).addContainerGap()));
        // The table is fixed at 100 high. The gap of at least 114 above the buttons takes any
        // extra height, and the two buttons share a baseline.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                          .addComponent(pnHeader, GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                          .addComponent(jLabel4)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(spTblTokensDrivers, GroupLayout.PREFERRED_SIZE, 100,
                                                        GroupLayout.PREFERRED_SIZE).addGap(11, 11, 11)
                                          .addComponent(jLabel5)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(jLabel7)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(jLabel6)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(lblDriversInstallationHelpPage)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 114, Short.MAX_VALUE)
                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(btnConfigurationAdvanced)
                                                    .addComponent(btnClose)).addContainerGap()));
        // Sized to preferred sizes here, and start() packs again before showing.
        pack();
    }
                                          //CHECKSTYLE:ON

    private void btnCloseActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * The only path that produces RET_OPEN_DLG_CONFIGURATION.
     */
    private void btnConfigurationAdvancedActionPerformed(ActionEvent evt) {
        doClose(RET_OPEN_DLG_CONFIGURATION);
    }
    
    /**
     * Standalone preview. It tries the Nimbus look and feel, logs any failure and carries on with
     * the current one, then builds the dialog on the event thread with a null JSign. start() is
     * not called, so no finder runs and the table gets no data.
     */
    public static void main(String args[]) {

        try {
            // Stops at the first look and feel named Nimbus. If none is installed, nothing changes
            // and nothing is logged.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DlgCertificateNotFound.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(DlgCertificateNotFound.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DlgCertificateNotFound.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(DlgCertificateNotFound.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DlgCertificateNotFound dialog =
                    new DlgCertificateNotFound(new JFrame(), true, null);

                    // Added after the constructor's own closing listener, so pressing the close
                    // box runs doClose and then System.exit(0).
                    dialog.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent e) {
                                System.exit(0);
                            }
                        });
                    dialog.setVisible(true);
                }
            });
    }

    /**
     * Called on the event thread: from the buttons, the window's close box and, through
     * invokeLater, the finder. The finder is stopped before the dialog is hidden so that polling
     * ends with it.
     */
    private void doClose(int retStatus) {
        // Stored before hiding, so the code is already in place when the dialog disappears.
        returnStatus = retStatus;
        // Null when start() never ran, as in main. Stopping here ends the polling loop before its
        // next pass.
        if (certificateFinder != null) {
            certificateFinder.stop();
        }
        setVisible(false);
        dispose();
    }

    /**
     * Holds the code of the last close, and stays RET_CANCEL (0) until one happens.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Needs a non-null jSign and help URL. Each call reads the driver list, creates a new finder
     * and thread, then packs, centers and shows the dialog.
     */
    public void start() {
        
        // Read once per start(), so the table does not follow drivers installed while the dialog
        // is open.
        tokensDriversInstalledOnSystem =
        jSign.getManager().getConfigurationManager()
             .getTokensDriversInstalledOnSystem(jSign.getConfiguration());
        // Dereferences the URL, so a null URL throws NullPointerException here.
        lblDriversInstallationHelpPage.setText(urlDriversInstallationHelpPage.toString());
        
        /*
         * Cria e starta um threand que serve como um agente para identificar
         * se algum certificado foi encontrado no sistema operacional enquanto
         * o Dialog é exibido para o usuário.
         *
         */
        certificateFinder =
        new CertificateFinder() {

                @Override
                public void run() {
                    // Each pass asks for the currently available helpers. With none, it sleeps
                    // 1000 ms; with one or more, it stops and closes. For example, a token
                    // attached 2.5 s after start is seen by the pass that begins after the third
                    // sleep, at about 3 s.
                    while (!isStop()) {
                        List<MSCAPIKeyStoreHelper> keyStoresHelpersAvailable =
                        jSign.getManager().getConfigurationManager().getKeyStoresHelpersAvailableOnMsCapi();
                        // Any non-empty list counts as found. Which helper appeared does not
                        // matter.
                        if (keyStoresHelpersAvailable.size() > 0) {
                            // stop() ends the loop at once, and doClose runs on the event
                            // thread, as it does for the buttons.
                            stop();
                            EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        doClose(RET_CERTIFICATE_FOUND);
                                    }
                                });
                        } else {
                            try {
                                // An interrupt only prints the stack trace and the loop goes on.
                                // Only the stop flag ends it.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
        // Started before the dialog is shown, so a certificate present from the outset closes the
        // dialog right after the first pass.
        threadCertificateFinder = new Thread(certificateFinder);
        threadCertificateFinder.start();
        
        // Packed again with the table's data source now set, then centered by JFrameUtils.
        pack();
        JFrameUtils.setCenterLocation(this);
        setVisible(true);
    }
    
    /**
     * Faz todas as inicialização dos componentes em ambiente gerenciado.
     */
    private void init() {
        
        // The hand cursor marks the plain label as a clickable link.
        lblDriversInstallationHelpPage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDriversInstallationHelpPage.addMouseListener(new MouseListener() {

                @Override
                public void mouseReleased(MouseEvent e) {
                }

                // Acting on press rather than click means a press that drags off the label still
                // opens the page.
                @Override
                public void mousePressed(MouseEvent e) {

                    Desktop desktop = Desktop.getDesktop();

                    try {
                        // getDesktop is called before the try, so only failures of toURI or
                        // browse, including a null URL, reach this catch and show the error
                        // message.
                        desktop.browse(urlDriversInstallationHelpPage.toURI());
                    } catch (Exception e1) {
                        JFrameUtils.showErro("Erro", "Não foi possível abrir a página " + urlDriversInstallationHelpPage + " no navegador.");
                    }

                }

                @Override
                public void mouseExited(MouseEvent e) {
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                }
            });

        /*
         * Cria tabela que lista os drivers de dispositivos que podem ter sido
         * encontrados no computador de acordo com a configuração carregada do
         * arquivo de configuração.
         *
         */
        new EntityColumnWidthTableModel<Token>(tblTokensDrivers) {
            
            private static final long serialVersionUID = 1L;
            
            @Override
            public String[] getColumns() {
                // Column order must match the indexes in getValueAt and the widths in
                // getColumnsWidth.
                return new String[] { "Nome", "Descrição" };
            }
            
            @Override
            public List<Token> getEntities() {
                // Returns the field that start() sets, and the cast requires that collection to be
                // a List.
                return (List<Token>)tokensDriversInstalledOnSystem;
            }
            
            @Override
            public Object getValueAt(Token entity, int columnIndex) {
                // Column 0 is the token name, column 1 its description, and any other index gives
                // null.
                switch (columnIndex) {
                case 0:
                    return entity.getName();
                    case 1:
                        return entity.getDescription();
                    default:
                        return null;
                }
            }

            @Override
            public Integer[] getColumnsWidth() {
                // One width per column, in getColumns order: 200 for Nome and 350 for Descrição.
                return new Integer[] { 200, 350 };
            }
        };
    }
    
    /**
     * The label text follows this value only if it is set before start(). A press on the link
     * reads the field each time, so later calls change the target.
     */
    public void setUrlDriversInstallationHelpPage(URL urlDriversInstallationHelpPage) {
        this.urlDriversInstallationHelpPage = urlDriversInstallationHelpPage;
    }

    //CHECKSTYLE:OFF
    private JButton btnClose;
    /**
     * Widget fields assigned in initComponents and used by the layout, init() and start().
     */
    private JButton btnConfigurationAdvanced;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel lblDriversInstallationHelpPage;
    private JLabel lblHeaderDescription;
    private JLabel lblHeaderIcon;
    private JLabel lblHeaderTitle;
    private JPanel pnHeader;
    private JScrollPane spTblTokensDrivers;
    private JTable tblTokensDrivers;
    //CHECKSTYLE:ON
}
