/*
 * Stand-in for the Elnero desktop host, which is not part of this project: sets the pinned states of entities.
 */
package com.paterva.elnero.graph.store.structure;

import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import java.util.HashMap;
import java.util.Map;

public class GraphStructureWriter {

    final Map<EntityID, Boolean> pinned = new HashMap<>();

    public void setPinned(Map<EntityID, Boolean> pinnedStates) throws GraphStoreException {
        pinned.putAll(pinnedStates);
    }
}
