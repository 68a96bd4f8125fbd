/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the id of a link.
 */
package com.paterva.elnero.core;

public final class LinkID extends Guid {

    private LinkID(String value) {
        super(value);
    }

    public static LinkID create() {
        return new LinkID(newValue());
    }

    /**
     * @throws IllegalArgumentException when the text is not a UUID
     */
    public static LinkID parse(String text) {
        return new LinkID(text);
    }
}
