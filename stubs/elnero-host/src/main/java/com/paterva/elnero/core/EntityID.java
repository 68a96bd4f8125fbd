/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the id of a entity.
 */
package com.paterva.elnero.core;

public final class EntityID extends Guid {

    private EntityID(String value) {
        super(value);
    }

    public static EntityID create() {
        return new EntityID(newValue());
    }

    /**
     * @throws IllegalArgumentException when the text is not a UUID
     */
    public static EntityID parse(String text) {
        return new EntityID(text);
    }
}
