/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the system browser.
 */
package com.paterva.elnero.browser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openide.awt.HtmlBrowser;
import org.openide.util.lookup.ServiceProvider;

/**
 * Acts as the system browser of a user who is signed in already: it follows the URL with GET and its
 * redirects, and logs the title of the page it ends on.
 */
@ServiceProvider(service = HtmlBrowser.URLDisplayer.class)
public class SystemBrowser extends HtmlBrowser.URLDisplayer {

    private static final Logger LOG = Logger.getLogger(SystemBrowser.class.getName());
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private volatile String lastTitle;

    @Override
    public void showURL(URL url) {
        new Thread(() -> follow(url), "System Browser").start();
    }

    /**
     * The title of the last page the browser showed.
     */
    public String getLastTitle() {
        return lastTitle;
    }

    private void follow(URL url) {
        try {
            for (int hop = 0; hop < 10; hop++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status / 100 == 3 && location != null) {
                    url = new URL(url, location);
                    continue;
                }
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher title = TITLE.matcher(page);
                    lastTitle = title.find() ? title.group(1).trim() : "";
                    LOG.info("Browser shows " + url + ": " + lastTitle);
                }
                return;
            }
        } catch (IOException ex) {
            LOG.warning("Browser could not show " + url + ": " + ex);
        }
    }
}
