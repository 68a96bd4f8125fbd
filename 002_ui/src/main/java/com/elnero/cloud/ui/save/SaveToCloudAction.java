/*
 * Menu action that saves the top graph to the graph store. save finds or creates the CloudGraph
 * and, when it has no case yet, asks the user for a name and case. It then builds the graph JSON
 * and attachment map on the calling thread and runs the upload step either inline on the event
 * thread or on a new thread. The step checks authorization and asks the server for the graph's
 * lock state to decide between creating and updating. It hands the upload to
 * CloudGraphSaveOperation, registers the graph, then marks the local data object unmodified,
 * renames it and can open the graph in a browser. Failures become an error dialog shown on the
 * event thread.
 */
package com.elnero.cloud.ui.save;

import com.elnero.cloud.ui.analytics.FinishSaveToCasesEvent;
import com.elnero.cloud.ui.analytics.OpenGraphInWebEvent;
import com.elnero.cloud.ui.analytics.StartSaveToCasesEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.lock.CloudGraphQueryResult;
import com.elnero.cloud.lock.CloudGraphQueryState;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.serializer.NeoJsonAttachments;
import com.elnero.cloud.serializer.NeoJsonAttachmentsFactory;
import com.elnero.cloud.serializer.NeoJsonWriter;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.ui.graph.actions.TopGraphAction;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.ui.graph.util.GraphUtils;
import com.paterva.elnero.util.NormalException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

public class SaveToCloudAction extends TopGraphAction {

    private static final Logger LOG = Logger.getLogger(SaveToCloudAction.class.getName());
    private final CloudAuth cloudAuth = CloudAuth.getDefault();
    private final CloudGraphRegistry cloudGraphRegistry = CloudGraphRegistry.getDefault();

    public SaveToCloudAction() {
        // The listener recomputes visibility on each ChangeEvent it receives, and the direct call
        // sets it once at construction.
        LicenseManager.A().A((ChangeEvent e) -> {
            updateVisible();
        });
        updateVisible();
    }

    /**
     * Visibility depends only on whether cloud auth is enabled; being authorized and the graph
     * being editable are checked separately in isEnabled.
     */
    private void updateVisible() {
        putValue("visible", cloudAuth.isCloudAuthEnabled());
    }

    @Override
    public String getName() {
        return "Save To Elnero Cases";
    }

    @Override
    protected String iconResource() {
        return "com/elnero/cloud/ui/save/SaveToCloud.png";
    }

    /**
     * Graphs not yet in the registry stay enabled so they can be saved as new cloud graphs;
     * registered ones also need to be editable.
     */
    @Override
    protected boolean isEnabled(TopComponent tc) {
        boolean enabled = super.isEnabled(tc);
        if (enabled) {
            enabled &= cloudAuth.isAuthorized();
            if (enabled) {
                //only write cloud graphs that are writable, not read-only / snapshot graphs
                GraphID graphID = getTopGraphID();
                if (cloudGraphRegistry.isCloudGraph(graphID)) {
                    enabled &= cloudGraphRegistry.isEditable(graphID);
                }
            }

        }
        return enabled;
    }

    @Override
    protected void actionPerformed(TopComponent tc) {
        // Passing false sends the upload to a separate thread; this catch only covers failures
        // before that, such as fetching cases or building the JSON, while the thread reports its
        // own errors.
        if (cloudAuth.isCloudAuthEnabled()) {
            StartSaveToCasesEvent.send();
            GraphID elneroGraphID = getTopGraphID();
            try {
                save(elneroGraphID, false);
            } catch (Exception ex) {
                displayErrorDialog("Cloud Graph could not be saved. ", elneroGraphID, ex);
            }
        }
    }

    /**
     * Does nothing when cloud auth is disabled or the graph id is null; saveInEDT asks for the
     * upload to run inline when already on the event thread.
     */
    void save(final GraphID elneroGraphID, boolean saveInEDT) throws Exception {
        if (cloudAuth.isCloudAuthEnabled()) {
            if (elneroGraphID != null) {
                CloudGraph cloudGraph = cloudGraphRegistry.getCloudGraph(elneroGraphID);
                boolean openGraphInBrowser = false;
                if (cloudGraph == null) {
                    //create new cloud graph
                    TopComponent topComponent = getTopComponent();
                    String graphName = GraphUtils.getTopGraphName(topComponent, "Cloud Graph");

                    // The new CloudGraph is not registered yet; sendGraph adds it to the registry
                    // only after the upload succeeds.
                    cloudGraph = new CloudGraph(elneroGraphID, graphName, Boolean.TRUE);
                } else if (!cloudGraphRegistry.isEditable(elneroGraphID)) {
                    // A registered graph that is not editable is refused outright.
                    throw new IllegalStateException("Graph is Read Only!");
                }

                // Only graphs without a case show the dialog, so an already-saved graph keeps its
                // case and name and never opens in the browser afterwards.
                if (cloudGraph.getCase() == null) {
                    //get and set case (and name), or cancel if needed:
                    Case[] caseList = GraphStoreRestClient.fetchCaseList();

                    SaveToCloudOptions saveToCloudResult = SaveToCloudDialog.showSaveToCloudDialog(cloudGraph.getName(), caseList);
                    // A null result, a missing or empty name, or no selected case counts as cancel
                    // and returns without saving.
                    if (saveToCloudResult == null || saveToCloudResult.getGraphName() == null || saveToCloudResult.getGraphName().isEmpty()
                            || saveToCloudResult.getSelectedCase() == null) {
                        //cancelled
                        return;
                    } else {
                        cloudGraph.setName(saveToCloudResult.getGraphName());
                        cloudGraph.setCase(saveToCloudResult.getSelectedCase());

                        openGraphInBrowser = saveToCloudResult.mustOpenGraphInBrowser();
                    }
                }
                saveToCloudInBackground(cloudGraph, openGraphInBrowser, saveInEDT);
            }
        }
    }

    /**
     * A JsonProcessingException from writing the JSON reaches save's caller, before any thread is
     * started.
     */
    private void saveToCloudInBackground(final CloudGraph cloudGraph, final boolean openGraphInBrowser, boolean saveInEDT) throws JsonProcessingException {
        //generate the graph JSON and attachment lookup before entering the thread
        NeoJsonAttachmentsFactory attsFactory = new NeoJsonAttachmentsFactory();
        Map<Guid, NeoJsonAttachments> attachments = attsFactory.getAttachments(cloudGraph.getElneroGraphID());
        final NeoJsonWriter jsonWriter = new NeoJsonWriter(cloudGraph.getElneroGraphID(), cloudGraph.getName(), attachments, cloudGraph.getContentMetadata());
        final String graphJson = jsonWriter.writeToString();
        LOG.finer(graphJson);

        // Runs inline only when inline saving is requested and this really is the event thread;
        // otherwise a thread named "Save To Cloud" runs the step.
        if (saveInEDT && SwingUtilities.isEventDispatchThread()) {
            saveToCloudInBackgroundStep(cloudGraph, graphJson, attachments, openGraphInBrowser, true);
        } else {
            new Thread(() -> saveToCloudInBackgroundStep(cloudGraph, graphJson, attachments, openGraphInBrowser, false), "Save To Cloud").start();
        }
    }

    private void saveToCloudInBackgroundStep(
            final CloudGraph cloudGraph, 
            final String graphJson,
            final Map<Guid, NeoJsonAttachments> attachments,
            final boolean openGraphInBrowser, 
            final boolean saveInEDT) {
        try {
            GraphID elneroGraphID = cloudGraph.getElneroGraphID();
            String graphName = cloudGraph.getName();

            // Authorization is checked again at upload time; when it fails nothing is sent and the
            // problem message is shown instead.
            if (!cloudAuth.isAuthorized()) {
                String problemMessage = cloudAuth.getProblemMessage(true);
                // The dialog is shown directly only when running inline on the event thread;
                // otherwise invokeLater posts it there, as Swing UI work requires.
                if (saveInEDT && SwingUtilities.isEventDispatchThread()) {
                    displayErrorDialog(
                        "Cloud Graph \"" + graphName + "\" could not be saved - authentication token invalid: " + problemMessage,
                        elneroGraphID, null);
                } else {
                    SwingUtilities.invokeLater(() -> 
                        displayErrorDialog(
                            "Cloud Graph \"" + graphName + "\" could not be saved - authentication token invalid: " + problemMessage,
                            elneroGraphID, null)
                    );
                }
                return;
            }

            // saveToCloud throws on any failure, so the finish event, renaming and unmodified flag
            // below only happen after a successful upload.
            saveToCloud(cloudGraph, graphJson, attachments);
            FinishSaveToCasesEvent.send(openGraphInBrowser);

            TopComponent topComponent = GraphDataUtils.getTopComponent(elneroGraphID);
            GraphDataObject gdo = topComponent.getLookup().lookup(GraphDataObject.class);

            //mark as unmodified and rename the file
            gdo.setModified(false);
            // The file takes the cloud graph's name, which may have just been chosen in the
            // dialog.
            gdo.rename(cloudGraph.getName());

            gdo.updateDisplayName();

            //update the backup data
            gdo.updateBackupData();

            //open internet page
            if (openGraphInBrowser) {
                try {
                    // The URL is the browser prefix, a slash and the graph id; a malformed URL
                    // only prints a stack trace and the save still counts as done.
                    HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(CloudAuth.getDefault().getBrowserGraphUrlPrefix() + "/" + elneroGraphID));
                    OpenGraphInWebEvent.send();
                } catch (MalformedURLException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        } catch (Exception ex) {
            // Any exception from the upload or the updates after it is reported with the graph's
            // name, on the event thread.
            GraphID elneroGraphID = cloudGraph.getElneroGraphID();
            String graphName = cloudGraph.getName();

            if (saveInEDT && SwingUtilities.isEventDispatchThread()) {
                displayErrorDialog("Cloud Graph \"" + graphName + "\" could not be saved. ", elneroGraphID, ex);
            } else {
                SwingUtilities.invokeLater(() -> displayErrorDialog("Cloud Graph \"" + graphName + "\" could not be saved. ", elneroGraphID, ex));
            }
        }
    }

    /**
     * The server's lock state decides the request: a missing graph is created, a graph locked by
     * this user is updated, and every other known state is logged and raised as an
     * IllegalStateException with that state's message.
     */
    private void saveToCloud(CloudGraph cloudGraph, String graphJson, Map<Guid, NeoJsonAttachments> attachments) throws Exception {
        CloudGraphQueryResult result = CloudGraphQueryUtils.findGraph(cloudAuth, cloudGraph.getElneroGraphID());
        CloudGraphQueryState state = result.getQueryState();

        switch (state) {
            case ERROR__GRAPH_DOES_NOT_EXIST_YET:
                sendGraph(cloudGraph, graphJson, attachments, true);
                break;
            case GRAPH_EXISTS_AND_USER_HAS_LOCK:
                sendGraph(cloudGraph, graphJson, attachments, false);
                break;
            case GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK:
            case FIND__GRAPH_EXISTS_BUT_NOT_LOCKED:
            case FAILED:
                LOG.log(Level.WARNING, state.getMsg() + " Graph ID: {0}, with name: {1}",
                    new Object[]{cloudGraph.getElneroGraphID(), cloudGraph.getName()});
                throw new IllegalStateException(state.getMsg());
            // Covers any state not listed above.
            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * The registry and recent list change only after perform returns without throwing.
     */
    private void sendGraph(CloudGraph cloudGraph, String graphJson, Map<Guid, NeoJsonAttachments> attachments, boolean isNewGraph) throws IOException, GeneralSecurityException {
        CloudGraphSaveOperation operation = CloudGraphSaveOperation.create(cloudGraph);
        operation.perform(graphJson, attachments, isNewGraph);

        GraphID graphID = cloudGraph.getElneroGraphID();
        String graphName = cloudGraph.getName();

        // A registered read-only version entry for this id is removed so the editable graph
        // replaces it.
        if (cloudGraphRegistry.isVersionOfCloudGraph(graphID)) {
            //replace read-only cloud graph with modded one
            cloudGraphRegistry.removeVersionOfCloudGraph(graphID);
        }
        cloudGraphRegistry.addCloudGraph(graphID, cloudGraph);
        
        RecentCloudGraphs.getDefault().addCloudGraph(graphID.toString(), graphName);
    }

    /**
     * The message is the prefix alone or the prefix plus the exception message, e.g. "Cloud Graph
     * could not be saved. " followed by that message. The title is the action name, and the
     * message is also logged with a stack trace when an exception was given.
     */
    private void displayErrorDialog(String errorPrefix, GraphID cloudGraphId, Exception ex) {
        String errorMessage = (ex == null) ? errorPrefix : (errorPrefix + ex.getMessage());
        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(errorMessage);
        msg.setMessageType(NotifyDescriptor.ERROR_MESSAGE);
        msg.setTitle(this.getName());
        DialogDisplayer.getDefault().notify(msg);
        LOG.log(Level.WARNING, "Graph {0}: {1}", new Object[]{cloudGraphId, errorMessage});
        if (ex != null) {
          NormalException.logStackTrace(ex);
        }
    }
}
