/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the data of a graph.
 */
package com.paterva.elnero.graph.store.data;

public class GraphDataStore {

    private final GraphDataStoreWriter writer;

    public GraphDataStore(GraphDataStoreWriter writer) {
        this.writer = writer;
    }

    public GraphDataStoreWriter getDataStoreWriter() {
        return writer;
    }
}
