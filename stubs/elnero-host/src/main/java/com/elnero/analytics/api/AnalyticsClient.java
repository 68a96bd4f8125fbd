/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the analytics client, which logs each event.
 */
package com.elnero.analytics.api;

import java.util.logging.Logger;

public class AnalyticsClient {

    private static final Logger LOG = Logger.getLogger(AnalyticsClient.class.getName());
    private static final AnalyticsClient DEFAULT = new AnalyticsClient();

    public static AnalyticsClient getDefault() {
        return DEFAULT;
    }

    /**
     * Logs the event; the analytics service is not here.
     */
    public void send(AnalyticsEvent event) {
        LOG.info("Analytics event: " + event);
    }
}
