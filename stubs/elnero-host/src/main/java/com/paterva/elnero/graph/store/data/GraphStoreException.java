/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a failure of a graph store.
 */
package com.paterva.elnero.graph.store.data;

public class GraphStoreException extends Exception {

    public GraphStoreException(String message) {
        super(message);
    }
}
