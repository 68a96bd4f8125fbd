/*
 * Stand-in for the Elnero desktop host, which is not part of this project: creates entities of a type.
 */
package com.paterva.elnero.entity.api;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.EntityID;

public class EntityFactory {

    private static final EntityFactory DEFAULT = new EntityFactory();

    public static EntityFactory getDefault() {
        return DEFAULT;
    }

    /**
     * An entity of the type with no properties yet; the flags of the host's factory are not used.
     */
    public ElneroEntity createInstance(String typeName, boolean addDefaultValues, EntityID id, boolean generateId) {
        return new ElneroEntity(id, typeName);
    }
}
