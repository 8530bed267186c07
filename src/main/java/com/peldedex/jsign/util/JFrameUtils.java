package com.peldedex.jsign.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Message boxes and window placement.
 */
public class JFrameUtils {

	/**
	 * Modal error message, with no parent window.
	 */
	public static void showErro(String title, String msg) {
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Modal warning message, placed over the given component.
	 */
	public static void showAlerta(String title, String msg, Component parent) {
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Places the window in the center of the screen, using its current size.
	 */
	public static void setCenterLocation(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		window.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}
}
