/*
 * After the parent constructor installs the model, applies the widths from getColumnsWidth to the
 * table's columns by index.
 */
package com.peldedex.jsign.util;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * EntityTableModel that also sets the preferred width of each column, in column order.
 */
public abstract class EntityColumnWidthTableModel<T> extends EntityTableModel<T> {

	private static final long serialVersionUID = 1L;

	public EntityColumnWidthTableModel(JTable table) {
		super(table);

		Integer[] widths = getColumnsWidth();
		TableColumnModel columnModel = table.getColumnModel();
		// Stops at the shorter of the widths array and the column count. A null entry keeps that
		// column's default width.
		for (int i = 0; i < widths.length && i < columnModel.getColumnCount(); i++) {
			if (widths[i] != null) {
				columnModel.getColumn(i).setPreferredWidth(widths[i]);
			}
		}
	}

	public abstract Integer[] getColumnsWidth();
}
