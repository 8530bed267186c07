package com.peldedex.jsign.util;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model with one entity per row. The rows are read through getEntities() on every
 * call, so replacing the list the subclass returns changes the rows. The constructor installs the
 * model in the table.
 */
public abstract class EntityTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	protected final JTable table;

	public EntityTableModel(JTable table) {
		this.table = table;
		table.setModel(this);
	}

	public abstract String[] getColumns();

	public abstract List<T> getEntities();

	public abstract Object getValueAt(T entity, int columnIndex);

	@Override
	public int getRowCount() {
		List<T> entities = getEntities();
		return entities == null ? 0 : entities.size();
	}

	@Override
	public int getColumnCount() {
		return getColumns().length;
	}

	@Override
	public String getColumnName(int column) {
		return getColumns()[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		T entity = getEntity(rowIndex);
		return entity == null ? null : getValueAt(entity, columnIndex);
	}

	/**
	 * The entity of the selected row, or null when no row is selected.
	 */
	public T getEntitySelected() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return null;
		}
		return getEntity(table.convertRowIndexToModel(row));
	}

	/**
	 * The list may be replaced by another thread between the row count and this call, so an index
	 * out of the current list gives null.
	 */
	private T getEntity(int rowIndex) {
		List<T> entities = getEntities();
		if (entities == null || rowIndex < 0 || rowIndex >= entities.size()) {
			return null;
		}
		return entities.get(rowIndex);
	}
}
