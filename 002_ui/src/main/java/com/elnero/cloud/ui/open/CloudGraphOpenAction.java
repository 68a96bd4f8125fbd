package com.elnero.cloud.ui.open;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

/**
 * Opens a graph that is held in the graph store in a graph window of the host, under the name set
 * with setGraph.
 */
public class CloudGraphOpenAction extends CallableSystemAction {

    private GraphID graphID;
    private String graphName;

    public void setGraph(GraphID graphID, String graphName) {
        this.graphID = graphID;
        this.graphName = graphName;
    }

    @Override
    public void performAction() {
        GraphDataUtils.openGraph(graphID, graphName);
    }

    @Override
    public String getName() {
        return "Open Cloud Graph";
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
