/*
 * Opens a graph parsed from a bundled JSON resource without any cloud query, lock or
 * authorization. It parses the resource into a newly created local graph ID, then on the EDT opens
 * the tab and registers a CloudGraph built from the values the reader parsed. Registration follows
 * the same original-versus-version rule as OpenFromCloudAction.
 */
package com.elnero.cloud.ui.open;

import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.serializer.NeoJsonReader;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.ui.WindowUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.SystemAction;

public class TestOpenFromCloudAction extends SystemAction {

    private static final Logger LOG = Logger.getLogger(TestOpenFromCloudAction.class.getName());

    @Override
    public String getName() {
        return "Test Open From Cloud";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Parsing runs on the calling thread; only the tab opening is deferred to the EDT.
        try {
            String testGraphJson = getTestGraphJson();
            GraphID elneroGraphID = GraphID.create();
            NeoJsonReader reader = new NeoJsonReader(elneroGraphID, null, false, null);
            reader.readFromString(testGraphJson);
            // The reader is captured by the lambda, and its parsed fields are read only when the
            // EDT task runs.
            SwingUtilities.invokeLater(() -> {
                try {
                    WindowUtil.showWaitCursor();
                    openGraph(reader);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                } finally {
                    WindowUtil.hideWaitCursor();
                }
            });
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    private String getTestGraphJson() throws IOException {
        // The resource name is resolved relative to this class's package, and the stream is closed
        // when the string has been read.
        try (InputStream in = getClass().getResourceAsStream("L1-footprint.json")) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    private void openGraph(final NeoJsonReader reader) {
        GraphID elneroGraphID = reader.getElneroGraphID();
        GraphID cloudGraphID = reader.getCloudGraphID(); 
        String graphName = reader.getGraphName();
        
        CloudGraphOpenAction openAction = SystemAction.get(CloudGraphOpenAction.class);
        openAction.setGraph(elneroGraphID, graphName);
        openAction.performAction();
        // Unlike the cloud path, the CloudGraph is created after the tab opens, from the cloud ID,
        // version and editability read from the JSON.
        CloudGraph cloudGraph = new CloudGraph(elneroGraphID, cloudGraphID, reader.getCloudGraphVersion(), graphName, reader.isEditable(), null);
        // The local ID was just generated, so this branch registers an original only if the JSON's
        // cloud ID happens to equal it. Otherwise the graph is registered as a version.
        if (elneroGraphID.equals(cloudGraphID)){
            CloudGraphRegistry.getDefault().addCloudGraph(cloudGraphID, cloudGraph);
            RecentCloudGraphs.getDefault().addCloudGraph(cloudGraphID.toString(), graphName);
        } else {
            CloudGraphRegistry.getDefault().addVersionOfCloudGraph(elneroGraphID, cloudGraph);        
        }
    }
}
