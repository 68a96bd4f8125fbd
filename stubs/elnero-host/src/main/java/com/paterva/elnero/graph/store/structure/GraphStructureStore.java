/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the structure of a graph: which entities are pinned.
 */
package com.paterva.elnero.graph.store.structure;

public class GraphStructureStore {

    private final GraphStructureWriter writer = new GraphStructureWriter();
    private final GraphStructureReader reader = new GraphStructureReader(writer);

    public GraphStructureReader getStructureReader() {
        return reader;
    }

    public GraphStructureWriter getStructureWriter() {
        return writer;
    }
}
