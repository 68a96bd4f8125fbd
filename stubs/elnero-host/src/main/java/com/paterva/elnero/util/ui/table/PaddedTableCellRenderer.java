/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a cell renderer with padding.
 */
package com.paterva.elnero.util.ui.table;

import javax.swing.BorderFactory;
import javax.swing.table.DefaultTableCellRenderer;

public class PaddedTableCellRenderer extends DefaultTableCellRenderer {

    public PaddedTableCellRenderer() {
        setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    }
}
