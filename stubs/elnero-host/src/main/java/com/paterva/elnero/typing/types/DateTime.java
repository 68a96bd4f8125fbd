/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a point in time in milliseconds.
 */
package com.paterva.elnero.typing.types;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

public class DateTime {

    private final long time;

    public DateTime(long time) {
        this.time = time;
    }

    /**
     * Parses ISO-8601 text, with or without an offset.
     */
    public static DateTime parse(String text) {
        try {
            return new DateTime(Instant.parse(text).toEpochMilli());
        } catch (DateTimeParseException ex) {
            return new DateTime(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        }
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(time).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }
}
