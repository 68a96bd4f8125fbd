/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the id of a graph.
 */
package com.paterva.elnero.core;

public final class GraphID extends Guid {

    private GraphID(String value) {
        super(value);
    }

    public static GraphID create() {
        return new GraphID(newValue());
    }

    /**
     * @throws IllegalArgumentException when the text is not a UUID
     */
    public static GraphID parse(String text) {
        return new GraphID(text);
    }
}
