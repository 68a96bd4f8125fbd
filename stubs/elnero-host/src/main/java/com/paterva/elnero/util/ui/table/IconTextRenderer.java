/*
 * Stand-in for the Elnero desktop host, which is not part of this project: renders IconText cells.
 */
package com.paterva.elnero.util.ui.table;

import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IconTextRenderer extends DefaultTableCellRenderer {

    private final boolean iconOnly;

    public IconTextRenderer() {
        this(false);
    }

    public IconTextRenderer(boolean iconOnly) {
        this.iconOnly = iconOnly;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, iconOnly ? "" : value, selected, focus, row, column);
        label.setIcon(value instanceof IconText ? ((IconText) value).getIcon() : null);
        label.setToolTipText(value == null ? null : value.toString());
        return label;
    }
}
