/*
 * Stand-in for the Elnero desktop host, which is not part of this project: tells the user of connection problems (logs them).
 */
package com.paterva.elnero.util.http;

import java.util.logging.Logger;

public class HttpNotifier {

    private static final Logger LOG = Logger.getLogger(HttpNotifier.class.getName());
    private static final HttpNotifier DEFAULT = new HttpNotifier();

    public static HttpNotifier getDefault() {
        return DEFAULT;
    }

    public void show(String proxyUrl) {
        LOG.warning("Cannot connect through the proxy " + proxyUrl);
    }
}
