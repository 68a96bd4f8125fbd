/*
 * Stand-in for the Elnero desktop host, which is not part of this project: sends the browser to a URL.
 */
package com.paterva.elnero.util.ui;

import com.paterva.elnero.util.NormalException;
import java.net.MalformedURLException;
import java.net.URL;
import org.openide.awt.HtmlBrowser;

public final class GotoUrl {

    private GotoUrl() {
    }

    public static void show(String url) {
        try {
            HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
        } catch (MalformedURLException ex) {
            NormalException.logStackTrace(ex);
        }
    }
}
