/*
 * Sends a "finish_save_to_cases" event through the default analytics client, with one boolean
 * "open_in_graph_browser" property copied from the caller's argument; the private constructor
 * blocks instances.
 */
package com.elnero.cloud.ui.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class FinishSaveToCasesEvent {
    private FinishSaveToCasesEvent() {
    }

    public static void send(boolean openInGraphBrowser) {
        AnalyticsEvent event = new AnalyticsEvent("finish_save_to_cases",
                new AnalyticsEvent.Property[]{AnalyticsEvent.Property.of("open_in_graph_browser", openInGraphBrowser)});
        AnalyticsClient.getDefault().send(event);
    }
}
