/*
 * Stand-in for the Elnero desktop host, which is not part of this project: column selection on an ETable.
 */
package com.paterva.elnero.util.ui.table;

import org.netbeans.swing.etable.ETable;

public class ETableColumnSelectionDecorator {

    /**
     * Lets the user hide the selectable columns from the column selection popup.
     */
    public void makeSelectable(ETable table, String[] columnNames, boolean[] selectable, String[] tooltips) {
        table.setColumnHidingAllowed(true);
    }
}
