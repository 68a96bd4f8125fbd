/*
 * Stand-in for the Elnero desktop host, which is not part of this project: finds and opens graph windows.
 */
package com.paterva.elnero.ui.graph.data;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.GraphWindow;
import org.openide.windows.TopComponent;

public final class GraphDataUtils {

    private GraphDataUtils() {
    }

    /**
     * The open window of the graph, or null.
     */
    public static TopComponent getTopComponent(GraphID graphID) {
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            if (tc instanceof GraphWindow && ((GraphWindow) tc).getGraphID().equals(graphID)) {
                return tc;
            }
        }
        return null;
    }

    /**
     * Opens a window on the graph in the graph store and makes it the active one.
     */
    public static TopComponent openGraph(GraphID graphID, String name) {
        GraphWindow window = new GraphWindow(graphID, name);
        window.open();
        window.requestActive();
        return window;
    }
}
