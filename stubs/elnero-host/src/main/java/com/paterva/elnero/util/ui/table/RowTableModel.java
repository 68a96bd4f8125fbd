/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a table model of one object per row.
 */
package com.paterva.elnero.util.ui.table;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

public abstract class RowTableModel<T> extends AbstractTableModel {

    private final String[] columns;
    private final List<T> rows;

    protected RowTableModel(String[] columns, List<T> rows) {
        this.columns = columns;
        this.rows = new ArrayList<>(rows);
    }

    public List<T> getRows() {
        return rows;
    }

    public T getRow(int row) {
        return rows.get(row);
    }

    public abstract Object getValueFor(T row, int column);

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getValueFor(rows.get(row), column);
    }
}
