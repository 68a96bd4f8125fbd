/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the base of actions on the active graph.
 */
package com.paterva.elnero.ui.graph.actions;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.GraphWindow;
import javax.swing.SwingUtilities;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;

/**
 * An action on the active graph window; it follows the window that is active.
 */
public abstract class TopGraphAction extends CallableSystemAction {

    private GraphWindow topGraph;

    protected TopGraphAction() {
        TopComponent.getRegistry().addPropertyChangeListener(event -> {
            if (TopComponent.Registry.PROP_ACTIVATED.equals(event.getPropertyName())
                    || TopComponent.Registry.PROP_TC_CLOSED.equals(event.getPropertyName())) {
                SwingUtilities.invokeLater(this::topComponentActivated);
            }
        });
    }

    private void topComponentActivated() {
        TopComponent activated = TopComponent.getRegistry().getActivated();
        GraphWindow graph = activated instanceof GraphWindow && activated.isOpened() ? (GraphWindow) activated : null;
        if (graph != topGraph) {
            topGraph = graph;
            onTopGraphChanged();
        }
    }

    protected void onTopGraphChanged() {
        setEnabled(isEnabled(topGraph));
    }

    protected boolean isEnabled(TopComponent tc) {
        return tc != null;
    }

    protected abstract void actionPerformed(TopComponent tc);

    public GraphID getTopGraphID() {
        return topGraph == null ? null : topGraph.getGraphID();
    }

    public TopComponent getTopComponent() {
        return topGraph;
    }

    @Override
    public void performAction() {
        actionPerformed(topGraph);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
