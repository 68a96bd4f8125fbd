/*
 * Stand-in for the Elnero desktop host, which is not part of this project: updates the entities of a graph.
 */
package com.paterva.elnero.graph.store.data;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.EntityID;
import java.util.Map;

public class GraphDataStoreWriter {

    private final Map<EntityID, ElneroEntity> entities;

    public GraphDataStoreWriter(Map<EntityID, ElneroEntity> entities) {
        this.entities = entities;
    }

    public void updateEntity(ElneroEntity entity) throws GraphStoreException {
        if (!entities.containsKey(entity.getID())) {
            throw new GraphStoreException("No entity " + entity.getID());
        }
        entities.put(entity.getID(), entity);
    }
}
