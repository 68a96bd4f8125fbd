/*
 * Stand-in for the Elnero desktop host, which is not part of this project: adds parts to a graph's store.
 */
package com.paterva.elnero.graph.wrapper;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.graph.store.GraphStore;
import java.util.Collection;
import java.util.Map;

public final class GraphStoreWriter {

    private GraphStoreWriter() {
    }

    /**
     * The host prepares a graph read from the cloud here; the in-memory store needs nothing, but
     * the graph must exist.
     */
    public static void initForCloud(GraphID graphID) {
        GraphStoreHelper.getGraphStore(graphID);
    }

    public static void addEntities(GraphID graphID, Collection<ElneroEntity> entities) {
        GraphStore store = GraphStoreHelper.getGraphStore(graphID);
        entities.forEach(entity -> store.getEntities().put(entity.getID(), entity));
    }

    public static void addLinks(GraphID graphID, Map<ElneroLink, LinkEntityIDs> links) {
        GraphStoreHelper.getGraphStore(graphID).getLinks().putAll(links);
    }
}
