/*
 * A test action opens a sample graph bundled with the module. Once that graph becomes the top
 * graph, the action serializes it to JSON, logs it, writes it to a file in the working directory
 * and offers to open the folder holding it. The isTestFileOpened flag links the two steps:
 * actionPerformed sets it just before opening the file, and onTopGraphChanged acts only while it
 * is set and then clears it. The action stays enabled whatever graph is open.
 */
package com.elnero.cloud.ui.save;

import com.elnero.cloud.serializer.NeoJsonAttachmentsFactory;
import com.elnero.cloud.serializer.NeoJsonWriter;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.actions.FileOpenAction;
import com.paterva.elnero.ui.graph.actions.TopGraphAction;
import com.paterva.elnero.ui.graph.util.GraphUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

public class TestSaveToCloudAction extends TopGraphAction {

    private final static Logger LOG = Logger.getLogger(TestSaveToCloudAction.class.getName());

    /**
     * Set by actionPerformed and read by the next top-graph change, so only the graph this action
     * opened is exported.
     */
    private boolean isTestFileOpened = false;

    public TestSaveToCloudAction() {
        setEnabled(true);
    }

    @Override
    protected boolean isEnabled(TopComponent tc) {
        // Enabled even with no graph open, since the action opens its own graph.
        return true;
    }

    public String getName() {
        return "Test Save To Elnero Cases";
    }

    protected void actionPerformed(TopComponent tc) {
        try {
            // Resolved relative to this class's package, and copied to a file of the same name,
            // since the module's jar holds it as no file of its own.
            Path file = Files.createTempDirectory("elnero-sample").resolve("L1-footprint.mtgl");
            try (InputStream in = this.getClass().getResourceAsStream("L1-footprint.mtgl")) {
                Files.copy(in, file);
            }
            // Set before opening, so the flag is already set when the opened graph becomes the top
            // graph and onTopGraphChanged runs.
            isTestFileOpened = true;
            FileOpenAction.open(file.toFile());
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }


    @Override
    protected void onTopGraphChanged() {
        super.onTopGraphChanged();

        if(isTestFileOpened ) {

            try {
                final GraphID elneroGraphID = getTopGraphID();

                // Returning here skips the reset at the end, so the flag stays set and the next
                // top-graph change tries again.
                if (elneroGraphID == null)
                    return;

                TopComponent topComponent = getTopComponent();
                String graphName = GraphUtils.getTopGraphName(topComponent, "Cloud Graph");

                final NeoJsonAttachmentsFactory attsFactory = new NeoJsonAttachmentsFactory();
                final Map attachments = attsFactory.getAttachments(elneroGraphID);
                NeoJsonWriter jsonWriter = new NeoJsonWriter(elneroGraphID, graphName, attachments, null);
                String graphJson = jsonWriter.writeToString();

                // The full JSON goes to the log at INFO level before the file write, whether or
                // not that write succeeds.
                LOG.info(graphJson);

                try {

                    // Relative path, resolved against the working directory. An existing file is
                    // overwritten, and the bytes are UTF-8.
                    Path path = Paths.get("test_cloud_graph.json");
                    Files.write(path, graphJson.getBytes(StandardCharsets.UTF_8));
                    File file = path.toAbsolutePath().toFile();
                    LOG.info("cloud graph path : " + file.getAbsolutePath());

                    String title = "Test cloud graph saved as;\n" + file.getAbsolutePath() + "\n\nDo you want to open containing folder?";
                    NotifyDescriptor.Confirmation descriptor = new NotifyDescriptor.Confirmation(title, NotifyDescriptor.OK_CANCEL_OPTION);
                    Object notify = DialogDisplayer.getDefault().notify(descriptor);

                    // The containing folder opens in the desktop's file manager only when the user
                    // picks OK.
                    if (NotifyDescriptor.OK_OPTION.equals(notify)) {
                        Desktop.getDesktop().open(file.getParentFile());
                    }

                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }

       }

        // The flag is cleared after a top-graph change whether or not the export succeeded, so
        // later switches between graphs export nothing.
        isTestFileOpened = false;
    }
}
