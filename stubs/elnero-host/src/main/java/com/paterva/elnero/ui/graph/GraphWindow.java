/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the window of an open graph.
 */
package com.paterva.elnero.ui.graph;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import java.awt.BorderLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * The window of one open graph: it lists the graph's entities and links.
 */
public class GraphWindow extends TopComponent {

    private final GraphID graphID;
    private final DefaultListModel<String> parts = new DefaultListModel<>();

    public GraphWindow(GraphID graphID, String name) {
        this.graphID = graphID;
        GraphDataObject dataObject = new GraphDataObject(this, name);
        associateLookup(Lookups.fixed(graphID, dataObject));
        setLayout(new BorderLayout());
        add(new JScrollPane(new JList<>(parts)), BorderLayout.CENTER);
        dataObject.updateDisplayName();
        refresh();
    }

    public GraphID getGraphID() {
        return graphID;
    }

    /**
     * Lists the graph's parts again.
     */
    public void refresh() {
        parts.clear();
        GraphStore store = GraphStoreHelper.getGraphStore(graphID);
        for (ElneroEntity entity : store.getEntities().values()) {
            parts.addElement(entity.getTypeName() + ": " + entity.getValue(entity.getProperties().get(entity.getValuePropertyName())));
        }
        store.getLinks().forEach((link, ends) -> parts.addElement("link " + ends.getSourceID() + " -> " + ends.getTargetID()));
    }

    @Override
    protected void componentClosed() {
        GraphLifeCycleManager.getDefault().fireGraphClosing(graphID);
        GraphStoreHelper.getGraphStore(graphID).close(true);
        GraphLifeCycleManager.getDefault().fireGraphClosed(graphID);
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }
}
