/*
 * Stand-in for the Elnero desktop host, which is not part of this project: reads the pinned states of entities.
 */
package com.paterva.elnero.graph.store.structure;

import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GraphStructureReader {

    private final GraphStructureWriter writer;

    GraphStructureReader(GraphStructureWriter writer) {
        this.writer = writer;
    }

    /**
     * The pinned state of each entity; false for one never set.
     */
    public Map<EntityID, Boolean> getPinned(Collection<EntityID> entityIDs) throws GraphStoreException {
        Map<EntityID, Boolean> result = new HashMap<>();
        for (EntityID id : entityIDs) {
            result.put(id, writer.pinned.getOrDefault(id, false));
        }
        return result;
    }
}
