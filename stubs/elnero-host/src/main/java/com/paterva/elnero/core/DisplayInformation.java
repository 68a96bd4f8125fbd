/*
 * Stand-in for the Elnero desktop host, which is not part of this project: one named piece of HTML shown with an entity.
 */
package com.paterva.elnero.core;

public class DisplayInformation {

    private final String name;
    private final String value;

    public DisplayInformation(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
