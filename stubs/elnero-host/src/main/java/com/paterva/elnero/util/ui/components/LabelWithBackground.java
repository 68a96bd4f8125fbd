/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a label drawn on a background.
 */
package com.paterva.elnero.util.ui.components;

import javax.swing.JLabel;

public class LabelWithBackground extends JLabel {

    public LabelWithBackground(String text) {
        super(text);
        setOpaque(true);
    }
}
