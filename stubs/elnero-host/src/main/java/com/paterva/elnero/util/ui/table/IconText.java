/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a table value of an icon and a text.
 */
package com.paterva.elnero.util.ui.table;

import javax.swing.Icon;

public class IconText {

    private final Icon icon;
    private final String text;

    public IconText(Icon icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
