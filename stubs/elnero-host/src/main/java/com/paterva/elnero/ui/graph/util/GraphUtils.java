/*
 * Stand-in for the Elnero desktop host, which is not part of this project: graph window helpers.
 */
package com.paterva.elnero.ui.graph.util;

import com.paterva.elnero.ui.graph.data.GraphDataObject;
import org.openide.windows.TopComponent;

public final class GraphUtils {

    private GraphUtils() {
    }

    public static String getTopGraphName(TopComponent topComponent, String defaultName) {
        GraphDataObject dataObject = topComponent == null ? null : topComponent.getLookup().lookup(GraphDataObject.class);
        return dataObject == null ? defaultName : dataObject.getName();
    }
}
