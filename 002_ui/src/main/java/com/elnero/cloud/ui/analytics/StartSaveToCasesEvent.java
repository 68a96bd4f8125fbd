/*
 * Sends a property-less "start_save_to_cases" analytics event through the default analytics
 * client; the private constructor blocks instances.
 */
package com.elnero.cloud.ui.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class StartSaveToCasesEvent {
    private StartSaveToCasesEvent() {
    }

    public static void send() {
        AnalyticsEvent event = new AnalyticsEvent("start_save_to_cases");
        AnalyticsClient.getDefault().send(event);
    }
}
