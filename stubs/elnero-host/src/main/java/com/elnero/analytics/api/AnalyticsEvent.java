/*
 * Stand-in for the Elnero desktop host, which is not part of this project: an analytics event with its properties.
 */
package com.elnero.analytics.api;

import java.util.Arrays;

public class AnalyticsEvent {

    public static final class Property {

        private final String name;
        private final Object value;

        private Property(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public static Property of(String name, Object value) {
            return new Property(name, value);
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    private final String name;
    private final Property[] properties;

    public AnalyticsEvent(String name) {
        this(name, new Property[0]);
    }

    public AnalyticsEvent(String name, Property[] properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(properties);
    }
}
