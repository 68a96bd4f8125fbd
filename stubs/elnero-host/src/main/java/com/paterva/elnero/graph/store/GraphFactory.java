/*
 * Stand-in for the Elnero desktop host, which is not part of this project: creates graph stores.
 */
package com.paterva.elnero.graph.store;

import com.paterva.elnero.core.GraphID;

public class GraphFactory {

    private static final GraphFactory DEFAULT = new GraphFactory();

    public static GraphFactory getDefault() {
        return DEFAULT;
    }

    /**
     * Creates an empty graph store for the id; the flags of the host's factory are not used.
     */
    public void createGraph(GraphID graphID, boolean temporary, boolean addToRecent) {
        GraphStoreRegistry.getDefault().add(graphID, new GraphStore());
    }
}
