/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a read-only HTML pane.
 */
package com.paterva.elnero.util.ui;

import javax.swing.JEditorPane;

public final class HtmlUIUtils {

    private HtmlUIUtils() {
    }

    public static JEditorPane getHtmlPane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }
}
