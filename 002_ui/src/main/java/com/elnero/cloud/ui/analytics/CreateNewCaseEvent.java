/*
 * Static, non-instantiable helper that builds a property-less "create_new_case" analytics event
 * and passes it to the default analytics client.
 */
package com.elnero.cloud.ui.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class CreateNewCaseEvent {
    private CreateNewCaseEvent() {
    }

    public static void send() {
        AnalyticsEvent event = new AnalyticsEvent("create_new_case");
        AnalyticsClient.getDefault().send(event);
    }
}
