/*
 * Static, non-instantiable sender of a property-less "open_graph_in_web" analytics event through
 * the default analytics client.
 */
package com.elnero.cloud.ui.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class OpenGraphInWebEvent {
    private OpenGraphInWebEvent() {
    }

    public static void send() {
        AnalyticsEvent event = new AnalyticsEvent("open_graph_in_web");
        AnalyticsClient.getDefault().send(event);
    }
}
