/*
 * Opens a cloud graph in a local tab, using either an ID the user enters in a dialog or values
 * preset through the package-private setters, which the next run consumes and clears. When cloud
 * auth is disabled, it only shows or logs a licensing warning. The string-based openFromCloud
 * parses the ID and brings an existing tab to the front if the same graph or version is already
 * open. Otherwise it picks a local graph ID and starts a background thread that checks
 * authorization and calls the GraphID-based overload. That overload asks the cloud for the lock or
 * find state to decide editability, syncs the content through CloudGraphOpenOperation, and then
 * opens and registers the tab on the EDT. On failure it closes the partly opened graph store.
 */
package com.elnero.cloud.ui.open;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.data.GraphMetadata;
import com.elnero.cloud.lock.CloudGraphQueryResult;
import com.elnero.cloud.lock.CloudGraphQueryState;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.licensing.mode.A;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.ui.WindowUtil;
import com.paterva.elnero.util.ui.dialog.EditDialogDescriptor;

import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.UserCancelException;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * SystemAction instances are normally shared, so the three preset fields below act as one-shot
 * parameters for the next actionPerformed on the same instance.
 */
public class OpenFromCloudAction extends SystemAction {

    private static final Logger LOG = Logger.getLogger(OpenFromCloudAction.class.getName());
    private static final boolean TEST_OPENED_FROM_NETBEANS = false;

    private final CloudAuth cloudAuth = CloudAuth.getDefault();
    /**
     * When non-null, the next actionPerformed opens this ID directly without the dialog and then
     * resets it, the version and editable to null.
     */
    private String cloudGraphId;
    private String cloudGraphVersion;
    /**
     * Tri-state: null means a first open that tries to take the lock, TRUE re-checks a lock taken
     * earlier, and FALSE opens a read-only copy without locking.
     */
    private Boolean editable;

    public OpenFromCloudAction() {
        // Sets the action's "visible" property to false at construction.
        putValue("visible", false);
    }

    @Override
    public String getName() {
        return "Open From Cloud";
    }

    @Override
    protected String iconResource() {
        return "com/elnero/cloud/ui/save/SaveToCloud.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * The preset setters only store values. Nothing is validated until actionPerformed passes them
     * to openFromCloud.
     */
    void setCloudGraphId(String cloudGraphId) {
        this.cloudGraphId = cloudGraphId;
    }

    void setCloudGraphVersion(String cloudGraphVersion) {
        this.cloudGraphVersion = cloudGraphVersion;
    }

    void setEditable(Boolean editable) {
        this.editable = editable;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // When cloud auth is disabled, no graph is opened; the else branch only reports why.
        if (cloudAuth.isCloudAuthEnabled()) {
            if (cloudGraphId == null) {
                // With no preset ID, the user picks a graph in a dialog. Only OK opens it, and
                // editable and version are passed as null, so the lock-attempt path runs.
                OpenFromCloudController controller = new OpenFromCloudController();
                EditDialogDescriptor descriptor = new EditDialogDescriptor(
                        getName(), controller);
                Object notify = DialogDisplayer.getDefault().notify(descriptor);
                if (DialogDescriptor.OK_OPTION.equals(notify)) {
                    openFromCloud(controller.getCloudGraphId(), null, null);
                }
            } else {
                // Presets are copied to locals and cleared before opening, so a later run without
                // setters falls back to the dialog instead of reopening this graph. They are
                // cleared even if the open then fails.
                String tmpId = this.cloudGraphId;
                this.cloudGraphId = null;
                String tmpVersion = this.cloudGraphVersion;
                this.cloudGraphVersion = null;
                Boolean tmpEditable = this.editable;
                this.editable = null;
                openFromCloud(tmpId, tmpEditable, tmpVersion);
            }
        } else {
            // The thread only hands off to the EDT, so the warning appears asynchronously after
            // actionPerformed has returned.
            new Thread(() -> {
                SwingUtilities.invokeLater(() -> {
                    // Which warning appears depends on two checks on the returned mode object,
                    // tried in order. If neither holds, only a log entry is written and the user
                    // sees nothing.
                    A licenseMode = LicenseManager.A().A(false);
                    if (licenseMode.B()) {
                        String msgString = "Currently activated with a License Key. Cloud Graphs require activation with Elnero ID. Please switch to a Elnero ID plan.";
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(msgString);
                        msg.setMessageType(NotifyDescriptor.WARNING_MESSAGE);
                        msg.setTitle("Elnero ID Plan Required");
                        DialogDisplayer.getDefault().notify(msg);
                        LOG.log(Level.WARNING, msgString);
                    } else if (licenseMode.W()) {
                        String msgString = "Cloud Graph feature only available on the Elnero Beta program.";
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(msgString);
                        msg.setMessageType(NotifyDescriptor.WARNING_MESSAGE);
                        msg.setTitle("Elnero Beta Program Required");
                        DialogDisplayer.getDefault().notify(msg);
                        LOG.log(Level.WARNING, msgString);
                    } else {
                        LOG.log(Level.WARNING, "Cannot open cloud graph - seems to be unlicensed.");
                    }
                });
            }, "Cannot Open Cloud Graph").
                    start();
        }
    }

    /**
     * Runs on the calling thread and does only the quick local checks before handing network work
     * to a background thread. A null ID throws NullPointerException, which the catch below does
     * not handle. Only GraphStoreException from these synchronous steps is reported here, as an
     * error dialog on the EDT.
     */
    private void openFromCloud(String cloudGraphIdString, Boolean editable, String cloudGraphVersion) {
        try {
            Objects.requireNonNull(cloudGraphIdString, "cloudGraphId must not be null");
            GraphID cloudGraphID = GraphID.parse(cloudGraphIdString);
            GraphID elneroGraphID;
            // Only an explicit FALSE takes the read-only branch. Both null and TRUE go to the
            // lock-based branch below.
            if (Boolean.FALSE.equals(editable)) {
                // read-only graph opening
                // e.g. a version of a cloud-graph
                // check if the graphVersion is already open
                GraphID elneroVersionGraphID = CloudGraphRegistry.getDefault().getSameVersionOfCloudGraph(cloudGraphID, cloudGraphVersion);
                // A non-null result means some tab already holds this exact cloud version, so no
                // second copy is created.
                if (elneroVersionGraphID != null) {
                    // graph version is already open as a tab: 
                    // activate that already opened tab and bail out
                    TopComponent topComponent = GraphDataUtils.getTopComponent(elneroVersionGraphID);
                    if (topComponent != null) {
                        topComponent.requestActive();
                        LOG.log(Level.WARNING, "Cloud graph version already open - cloud ID: {0}, open ID: {1}",
                                new Object[]{cloudGraphID, elneroVersionGraphID});
                        StatusDisplayer.getDefault().setStatusText("Cloud graph version already open");
                    } else {
                        LOG.log(Level.WARNING, "Cloud graph version - open tab not found - cloud ID: {0}, open but not found ID: {1}",
                                new Object[]{cloudGraphID, elneroVersionGraphID});
                        StatusDisplayer.getDefault().setStatusText("Cloud graph version - open tab not found");
                    }

                    // Returns in both cases, so a version that is registered but has no findable
                    // tab is not reopened.
                    return;
                } else {
                    // graph version is not open yet: 
                    // create a new elnero-graph/tab with that exact graph version
                    elneroGraphID = GraphID.create();
                    LOG.log(Level.INFO, "Cloud graph - opening copy as read-only - cloud ID: {0}, new ID: {1}",
                            new Object[]{cloudGraphID, elneroGraphID});
                    StatusDisplayer.getDefault().setStatusText("Cloud graph - opening copy as read-only");
                }
            } else {
                // maybe graph already open, 
                // lock may have been lost and then re-acquired for same user and same elnero-graph
                // graph might have never been opened, first time user connects to that graph
                // all satisfied by locking process below
                // BUT first we need to check if it's not open in another elnero-graph tab already

                if (GraphStoreRegistry.getDefault().isExistingAndOpen(cloudGraphID)) {
                    // The cloud ID is looked up as a local graph ID because an editable open uses
                    // the cloud ID itself as its local ID.
                    TopComponent topComponent = GraphDataUtils.getTopComponent(cloudGraphID);
                    if (topComponent != null) {
                        topComponent.requestActive();
                        LOG.log(Level.WARNING, "Cloud graph already open - cloud ID: {0}",
                                cloudGraphID);
                        StatusDisplayer.getDefault().setStatusText("Cloud graph already open");
                    } else {
                        LOG.log(Level.WARNING, "Cloud graph - open tab not found - cloud open but not found ID: {0}",
                                cloudGraphID);
                        StatusDisplayer.getDefault().setStatusText("Cloud graph - open tab not found");
                    }

                    return;
                } else {
                    // graph is not open yet in a elnero-graph tab
                    elneroGraphID = cloudGraphID;
                }
            }
            // Authorization and cloud queries run off the EDT. elneroGraphID is effectively final
            // here because each branch above either assigns it once or returns.
            new Thread(() -> {
                try {
                    // A failed authorization becomes an exception, so the user gets the same
                    // warning dialog as for query failures.
                    if (!cloudAuth.isAuthorized()) {
                        String problemMessage = cloudAuth.getProblemMessage(true);
                        throw new Exception("Browser authentication failed - token invalid: " + problemMessage);
                    }
                    openFromCloud(elneroGraphID, cloudGraphID, editable, cloudGraphVersion);
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message("Cloud graph could not open. " + ex.getMessage());
                        msg.setMessageType(NotifyDescriptor.WARNING_MESSAGE);
                        msg.setTitle(getName());
                        DialogDisplayer.getDefault().notify(msg);
                        NormalException.logStackTrace(ex);
                    });
                }
            }, "Open From Cloud").
                    start();
        } catch (GraphStoreException ex) {
            SwingUtilities.invokeLater(() -> {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message("Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                msg.setMessageType(NotifyDescriptor.ERROR_MESSAGE);
                msg.setTitle(getName());
                DialogDisplayer.getDefault().notify(msg);
                NormalException.logStackTrace(ex);
            });
        }
    }

    /**
     * Runs on the background thread and may block on cloud calls. It reassigns editable and
     * elneroGraphID locally, so the CloudGraph built below reflects the query outcome, not the
     * inputs. A failed or missing graph throws IllegalStateException, and any unlisted state
     * throws UnsupportedOperationException. The caller shows either one as "Cloud graph could not
     * open." followed by the message.
     */
    private void openFromCloud(GraphID elneroGraphID, GraphID cloudGraphId, Boolean editable, String cloudGraphVersion) throws Exception {
        CloudGraphQueryResult queryResult;
        // The query result also supplies the metadata used below, whichever branch produced it.
        if (editable == null) {
            // first time graph open attempt. try to lock
            queryResult = CloudGraphQueryUtils.lock(cloudAuth, cloudGraphId);
            // default to read-only
            editable = false; 
            CloudGraphQueryState state = queryResult.getQueryState();
            switch (state) {
                case GRAPH_EXISTS_AND_USER_HAS_LOCK:
                    // can edit
                    editable = true;
                    break;
                case GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK:
                case ERROR_LOCKPUT__GRAPH_EXISTS_BUT_USER_CANNOT_LOCK1:
                case LOCKPUT_GRAPH_EXISTS_BUT_USER_CANNOT_LOCK2:
                    // read-only graph open: make a new version where we want to store the new Open graph
                    // since the Cloud Graph is already locked remotely
                    // avoid conflict mismatch of IDs
                    if (elneroGraphID.equals(cloudGraphId)) {
                        // Example: for cloud ID X with editable null, elneroGraphID arrives as X.
                        // If another user holds the lock, X is replaced by a new ID, so the
                        // read-only copy is registered as a version and does not claim X's local
                        // store.
                        elneroGraphID = GraphID.create();
                    }
                    break;
                case FAILED:
                case ERROR__GRAPH_DOES_NOT_EXIST_YET:
                    // graph does not exist or does not exist yet, show error message
                    LOG.log(Level.WARNING, state.getMsg() + " Cloud ID: {0}, open ID: {1}",
                            new Object[]{cloudGraphId, elneroGraphID});
                    // The state's own message becomes the text shown to the user.
                    throw new IllegalStateException(state.getMsg());
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }

        } else if (Boolean.TRUE.equals(editable)) {
            // can (supposedly) still edit the graph since it was opened prior as such
            queryResult = CloudGraphQueryUtils.findGraph(cloudAuth, cloudGraphId);
            // default to read-only
            editable = false;
            CloudGraphQueryState state = queryResult.getQueryState();
            switch (state) {
                case GRAPH_EXISTS_AND_USER_HAS_LOCK:
                    // still holds the lock, can edit
                    editable = true;
                    break;
                case GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK:
                // Unlike the lock path, a lost lock here is an error rather than a fallback to
                // read-only.
                case FIND__GRAPH_EXISTS_BUT_NOT_LOCKED:
                    // lock no longer held by this user, show error message
                    LOG.log(Level.WARNING, state.getMsg() + " Cloud ID: {0}, open ID: {1}",
                            new Object[]{cloudGraphId, elneroGraphID});
                    throw new IllegalStateException(state.getMsg());
                case FAILED:
                case ERROR__GRAPH_DOES_NOT_EXIST_YET:
                    // graph does not exist or does not exist yet, show error message
                    LOG.log(Level.WARNING, state.getMsg() + " Cloud ID: {0}, open ID: {1}",
                            new Object[]{cloudGraphId, elneroGraphID});
                    throw new IllegalStateException(state.getMsg());
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
        } else {
            // read-only graph open: make a new version where we want to store the new graph
            // check first if it exists 
            queryResult = CloudGraphQueryUtils.findGraph(cloudAuth, cloudGraphId);
            CloudGraphQueryState state = queryResult.getQueryState();
            switch (state) {
                case GRAPH_EXISTS_AND_USER_HAS_LOCK:
                case GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK:
                case FIND__GRAPH_EXISTS_BUT_NOT_LOCKED:
                    // can open in read-only mode 
                    break;
                case FAILED:
                case ERROR__GRAPH_DOES_NOT_EXIST_YET:
                    // graph does not exist or does not exist yet, show error message
                    LOG.log(Level.WARNING, state.getMsg() + " Cloud ID: {0}, open ID: {1}",
                            new Object[]{cloudGraphId, elneroGraphID});
                    throw new IllegalStateException(state.getMsg());
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
        }
        try {
            StatusDisplayer.getDefault().setStatusText("Syncing graph...");

            // Its name becomes the tab name and the entry in recent cloud graphs.
            GraphMetadata graphMetadata = queryResult.getGraphMetadata();
            
            // Built from the final local ID and editability chosen by the switch above.
            CloudGraph cloudGraph = new CloudGraph(
                    elneroGraphID,
                    cloudGraphId,
                    cloudGraphVersion,
                    graphMetadata.getName(),
                    editable,
                    null);

            // perform() does the sync on this background thread and must finish before the tab is
            // opened on the EDT.
            CloudGraphOpenOperation operation = CloudGraphOpenOperation.createFromMetadata(graphMetadata, cloudGraph);
            operation.perform();

            // Tab opening and registration happen later on the EDT. Exceptions there are only
            // printed; they do not reach the cleanup below, because this try block has already
            // been left.
            SwingUtilities.invokeLater(() -> {
                try {
                    WindowUtil.showWaitCursor();
                    openGraph(cloudGraph);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                } finally {
                    WindowUtil.hideWaitCursor();
                }
            });
        } catch (Exception ex) {
            //clean up store in case of failure, or abort
            closeGraphStore(elneroGraphID);
            // The store is closed for every failure. A UserCancelException is treated as an abort
            // and only logged, while any other exception is rethrown so the caller shows the
            // warning dialog.
            if (!(ex instanceof UserCancelException)) {
                throw ex;
            } else {
                NormalException.logStackTrace(ex);
            }
        }
    }

    /**
     * Fires the closing event unconditionally, but fires closed only when an open store was found
     * and closed. Store errors are logged and swallowed, so the caller's original exception still
     * propagates.
     */
    private void closeGraphStore(GraphID elneroGraphID) throws GraphStoreException {
        GraphLifeCycleManager.getDefault().fireGraphClosing(elneroGraphID);
        try {
            GraphStore graphStore = GraphStoreRegistry.getDefault().forGraphID(elneroGraphID);
            if (graphStore != null && graphStore.isOpen()) {
                graphStore.close(true);
                GraphLifeCycleManager.getDefault().fireGraphClosed(elneroGraphID);
            }
        } catch (GraphStoreException ex) {
            NormalException.logStackTrace(ex);
        }
    }

    /**
     * Opens the tab through the shared CloudGraphOpenAction, then registers the graph. Which
     * registry entry it gets depends on whether the local and cloud IDs match.
     */
    private void openGraph(final CloudGraph cloudGraph) {
        GraphID elneroGraphID = cloudGraph.getElneroGraphID();
        GraphID cloudGraphID = cloudGraph.getCloudGraphId();
        String graphName = cloudGraph.getName();
        

        CloudGraphOpenAction openAction = SystemAction.get(CloudGraphOpenAction.class);
        openAction.setGraph(cloudGraph.getElneroGraphID(), graphName);
        openAction.performAction();
        // In this class the IDs match only when the user holds the lock. So only editable graphs
        // go to recent cloud graphs, and read-only copies with generated IDs never appear there.
        if (elneroGraphID.equals(cloudGraphID)) {
            // original cloud-graph
            CloudGraphRegistry.getDefault().addCloudGraph(cloudGraphID, cloudGraph);
            RecentCloudGraphs.getDefault().addCloudGraph(cloudGraphID.toString(), graphName);
        } else {
            // version of a cloud-graph
            CloudGraphRegistry.getDefault().addVersionOfCloudGraph(elneroGraphID, cloudGraph);
        }
    }
}
