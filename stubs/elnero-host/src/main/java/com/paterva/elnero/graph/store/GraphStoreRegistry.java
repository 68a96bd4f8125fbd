/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the in-memory graph stores, one per GraphID.
 */
package com.paterva.elnero.graph.store;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphStoreRegistry {

    private static final GraphStoreRegistry DEFAULT = new GraphStoreRegistry();

    private final Map<GraphID, GraphStore> stores = new ConcurrentHashMap<>();

    public static GraphStoreRegistry getDefault() {
        return DEFAULT;
    }

    /**
     * @throws GraphStoreException when no graph of the id was created
     */
    public GraphStore forGraphID(GraphID graphID) throws GraphStoreException {
        GraphStore store = stores.get(graphID);
        if (store == null) {
            throw new GraphStoreException("No graph store for graph " + graphID);
        }
        return store;
    }

    public boolean isExistingAndOpen(GraphID graphID) throws GraphStoreException {
        GraphStore store = stores.get(graphID);
        return store != null && store.isOpen();
    }

    void remove(GraphStore store) {
        stores.values().remove(store);
    }

    void add(GraphID graphID, GraphStore store) {
        stores.put(graphID, store);
    }
}
