/*
 * Base JDialog for the application's dialogs; both constructors only pass their arguments on to
 * JDialog.
 */
package com.peldedex.dfe.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base dos diálogos da aplicação
 */
public class DialogGeneric extends JDialog {

    public DialogGeneric() {
        super();
    }

    public DialogGeneric(Frame parent, boolean modal) {
        super(parent, modal);
    }
}
