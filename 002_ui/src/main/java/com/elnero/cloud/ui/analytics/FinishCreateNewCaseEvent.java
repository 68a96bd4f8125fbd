/*
 * Reports that creating a new case finished by sending a "finish_create_new_case" event through
 * the default analytics client, with one boolean "encrypt" property taken from the argument.
 */
package com.elnero.cloud.ui.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class FinishCreateNewCaseEvent {
    private FinishCreateNewCaseEvent() {
    }

    public static void send(boolean encryptedCase) {
        AnalyticsEvent event = new AnalyticsEvent("finish_create_new_case",
                new AnalyticsEvent.Property[]{AnalyticsEvent.Property.of("encrypt", encryptedCase)});
        AnalyticsClient.getDefault().send(event);
    }
}
