/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the in-memory store of one graph: its entities, links and structure.
 */
package com.paterva.elnero.graph.store;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.graph.store.data.GraphDataStore;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.store.structure.GraphStructureStore;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphStore {

    private final Map<EntityID, ElneroEntity> entities = new LinkedHashMap<>();
    private final Map<ElneroLink, LinkEntityIDs> links = new LinkedHashMap<>();
    private final GraphStructureStore structureStore = new GraphStructureStore();
    private final GraphDataStore dataStore = new GraphDataStore(new GraphDataStoreWriter(entities));
    private boolean open = true;

    /**
     * The entities by id; changes go to the store.
     */
    public Map<EntityID, ElneroEntity> getEntities() {
        return entities;
    }

    /**
     * The links with their source and target; changes go to the store.
     */
    public Map<ElneroLink, LinkEntityIDs> getLinks() {
        return links;
    }

    public GraphStructureStore getGraphStructureStore() {
        return structureStore;
    }

    public GraphDataStore getGraphDataStore() {
        return dataStore;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Closes the store and forgets it.
     */
    public void close(boolean discard) {
        open = false;
        GraphStoreRegistry.getDefault().remove(this);
    }

    /**
     * The stand-in has no views to tell of changes.
     */
    public void refresh() {
    }
}
