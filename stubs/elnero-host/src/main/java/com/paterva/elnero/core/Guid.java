/*
 * Stand-in for the Elnero desktop host, which is not part of this project: an identifier on a UUID string, equal by value.
 */
package com.paterva.elnero.core;

import java.util.Objects;
import java.util.UUID;

public abstract class Guid {

    private final String value;

    protected Guid(String value) {
        this.value = UUID.fromString(value).toString();
    }

    protected static String newValue() {
        return UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((Guid) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), value);
    }

    @Override
    public String toString() {
        return value;
    }
}
