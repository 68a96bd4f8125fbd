/*
 * Stand-in for the Elnero desktop host, which is not part of this project: tells listeners when a graph is closing and closed; the new value is the GraphID.
 */
package com.paterva.elnero.graph;

import com.paterva.elnero.core.GraphID;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class GraphLifeCycleManager {

    private static final GraphLifeCycleManager DEFAULT = new GraphLifeCycleManager();

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public static GraphLifeCycleManager getDefault() {
        return DEFAULT;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void fireGraphClosing(GraphID graphID) {
        support.firePropertyChange("graphClosing", null, graphID);
    }

    public void fireGraphClosed(GraphID graphID) {
        support.firePropertyChange("graphClosed", null, graphID);
    }
}
