/*
 * Opens cloud graphs through the Open From Cloud dialog and through --cloud links, checking the
 * lock, window and registry entry each open gives. Most graphs are first saved by the save job and
 * closed, waiting until the server shows them unlocked. openFromMenu sets an answer that types the
 * graph ID and the master password. Because the open runs on after the action returns, tests await
 * a window or a message. The class signs in once and starts the UI run queue, and after each test
 * the answer goes back to cancelling.
 */
package com.elnero.cloud.ui.open;

import static com.elnero.cloud.ui.CloudTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.crypto.GraphEncryptor;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.elnero.cloud.lock.CloudGraphQueryState;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.serializer.NeoSpecialProperty;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.GraphWindow;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.FileStore;
import com.paterva.elnero.util.ui.dialog.UIRunQueue;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.NotifyDescriptor;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Open From Cloud from the File menu and from links, against the stand-in cloud server.
 */
class OpenFromCloudTest {

    /**
     * The run queue must be running for links on the command line and for processLink's marker
     * task.
     */
    @BeforeAll
    static void signIn() throws Exception {
        CloudTestSupport.signIn();
        UIRunQueue.instance().start();
    }

    /**
     * A leftover answer would otherwise fill in dialogs the next test does not expect.
     */
    @AfterEach
    void cancelDialogs() {
        TestDialogDisplayer.answer = descriptor -> NotifyDescriptor.CANCEL_OPTION;
    }

    @Test
    void openByIdTakesTheLockAndClosingReleasesIt() throws Exception {
        GraphWindow window = reopened("Footprint", "Shared Investigation");
        GraphID graphID = window.getGraphID();
        assertTrue(CloudGraphRegistry.getDefault().isEditable(graphID));
        assertEquals("Footprint", RecentCloudGraphs.getDefault().getCloudGraphs().get(graphID.toString()));
        // Opening by ID takes the user's lock on the server.
        assertEquals(CloudGraphQueryState.GRAPH_EXISTS_AND_USER_HAS_LOCK, lockState(graphID));

        // Opening the same graph again does not add a second window.
        openFromMenu(graphID);
        assertEquals(1, windows("Footprint").size());

        SwingUtilities.invokeAndWait(window::close);
        // The close does not wait for the lock's release, so the state is polled; the graph then
        // leaves the registry.
        await(() -> lockState(graphID) == CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED);
        assertFalse(CloudGraphRegistry.getDefault().isCloudGraph(graphID));

        // A new random ID was never saved, so the open reports that the graph does not exist yet.
        openFromMenu(GraphID.create());
        TestDialogDisplayer.awaitMessage("Cloud graph could not open. " + CloudGraphQueryState.ERROR__GRAPH_DOES_NOT_EXIST_YET.getMsg());
    }

    @Test
    void graphLockedByAnotherUserOpensAsAReadOnlyCopy() throws Exception {
        GraphID graphID = savedAndClosed("Shared Timeline", "Shared Investigation");
        // Another user takes the lock through the REST API with a password token; 200 is the
        // expected HTTP status.
        assertEquals(200, CloudTestSupport.sendAs("reviewer@example.com", "reviewer-pw", "PUT", "/graphs/" + graphID + "/lock"));

        openFromMenu(graphID);
        // The window holds a copy under a new ID that is a read-only version of the cloud graph,
        // with the one domain openGraph made.
        GraphID copy = awaitWindow("Shared Timeline").getGraphID();
        assertNotEquals(graphID, copy);
        assertTrue(CloudGraphRegistry.getDefault().isVersionOfCloudGraph(copy));
        assertFalse(CloudGraphRegistry.getDefault().isEditable(copy));
        assertEquals(1, GraphStoreHelper.getEntities(copy).size());
    }

    @Test
    void linksOpenVersionsReadOnlyAndReopenGraphsStillLocked() throws Exception {
        GraphID graphID = savedAndClosed("Timeline", "Shared Investigation");
        String version = CloudTestSupport.newestVersion(graphID);
        String versionLink = CloudGraphOptionProcessor.ELNERO_PROTOCOL + "cloud/open/" + graphID + "?versionId=" + version;
        // The version window's name ends with the last 12 characters of the version ID: a version
        // ending in 0123456789ab gives "Timeline 0123456789ab".
        String versionName = "Timeline " + version.substring(version.length() - 12);

        processLink(versionLink);
        GraphID versionCopy = awaitWindow(versionName).getGraphID();
        assertEquals(versionCopy, CloudGraphRegistry.getDefault().getSameVersionOfCloudGraph(graphID, version));
        // Opening the same version link again and a link with a malformed ID add no window.
        processLink(versionLink);
        processLink(CloudGraphOptionProcessor.ELNERO_PROTOCOL + "cloud/open/not-a-graph-id");
        assertEquals(1, windows(versionName).size());

        String editLink = CloudGraphOptionProcessor.ELNERO_PROTOCOL + "cloud/edit/" + graphID;
        // An edit link needs the user's lock already held: without it the open fails with the
        // not-locked state, and after lock it opens the cloud graph itself, editable.
        processLink(editLink);
        TestDialogDisplayer.awaitMessage("Cloud graph could not open. " + CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED.getMsg());
        CloudGraphQueryUtils.lock(CloudAuth.getDefault(), graphID);
        processLink(editLink);
        assertEquals(graphID, awaitWindow("Timeline").getGraphID());
        assertTrue(CloudGraphRegistry.getDefault().isEditable(graphID));
    }

    @Test
    void encryptedGraphOpensDecryptedAndAChangedMacAsksAndCancels() throws Exception {
        GraphWindow window = reopened("Secret Timeline", "Encrypted Investigation");
        GraphID graphID = window.getGraphID();
        // The encrypted case's graph carries a GraphEncryptor in its registry entry.
        assertNotNull(CloudGraphRegistry.getDefault().getCloudGraph(graphID).getContentFromLookup(GraphEncryptor.class));
        // A second encrypted save must reach the server as a new version before the window is
        // closed.
        CloudTestSupport.saveAgain(graphID);
        SwingUtilities.invokeAndWait(window::close);
        await(() -> lockState(graphID) == CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED);

        uploadWithAChangedMac(graphID);
        openFromMenu(graphID);
        // openFromMenu's answer cancels this dialog; the pause gives any wrong open time to show a
        // window before checking that none has the graph's ID.
        TestDialogDisplayer.awaitMessage("Encrypted graph data could not be verified.");
        Thread.sleep(500);
        assertNull(GraphDataUtils.getTopComponent(graphID));
    }

    @Test
    void graphTheReaderBlocksOpensAsACopyKeepingItsMetadata() throws Exception {
        GraphID graphID = GraphID.create();
        String caseId = Arrays.stream(GraphStoreRestClient.fetchCaseList())
                .filter(c -> c.getName().equals("Shared Investigation")).findFirst().orElseThrow().getId().toString();
        // The graph JSON is sent straight through the REST writer, not the save job, with an
        // ENTITY-typed property and a metadata map, into an existing case.
        GraphStoreRestClient.createSendGraphWriter(true, graphID.toString(), writer -> {
            writer.queueGraph("graph", "g.json", "{\"name\":\"Blocked\",\"entities\":[{\"id\":\"" + UUID.randomUUID()
                    + "\",\"type\":\"elnero.Person\",\"props\":[{\"id\":\"friend\",\"type\":\"ENTITY\",\"value\":\"x\"}]}],"
                    + "\"links\":[],\"metadata\":{\"layout\":\"circle\"}}");
            writer.queueText("caseId", caseId);
        });

        openFromMenu(graphID);
        GraphID copy = awaitWindow("Blocked").getGraphID();
        assertNotEquals(graphID, copy);
        assertEquals(1, GraphStoreHelper.getEntities(copy).size());
        // The copy is not a supported version of a cloud graph, yet its metadata fields come
        // through unchanged.
        assertFalse(CloudGraphRegistry.getDefault().isVersionOfCloudGraphSupported(copy));
        assertEquals(Map.of("layout", "circle"), CloudGraphRegistry.getDefault().getContentMetadata(copy).getFields());
    }

    /**
     * A graph saved by the save job, its window closed again.
     */
    private static GraphID savedAndClosed(String name, String caseName) throws Exception {
        GraphID graphID = CloudTestSupport.saveNewGraph(name, caseName);
        SwingUtilities.invokeAndWait(GraphDataUtils.getTopComponent(graphID)::close);
        // The close releases the lock in the background; waiting keeps the next open from finding
        // it still locked.
        await(() -> lockState(graphID) == CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED);
        return graphID;
    }

    /**
     * A saved graph opened again by its ID: the window has the cloud graph's ID, and its domain
     * the two attachments.
     */
    private static GraphWindow reopened(String name, String caseName) throws Exception {
        GraphID graphID = savedAndClosed(name, caseName);
        openFromMenu(graphID);
        GraphWindow window = awaitWindow(name);
        assertEquals(graphID, window.getGraphID());
        // The attachment files' contents come back as openGraph wrote them, in order.
        assertEquals(List.of("whois", "png"), attachmentTexts(graphID));
        return window;
    }

    /**
     * File, Open From Cloud: the user enters the ID and presses OK, and the master password when
     * asked.
     */
    private static void openFromMenu(GraphID graphID) throws Exception {
        // Error messages and any other dialog are cancelled.
        TestDialogDisplayer.answer = descriptor -> {
            if (descriptor.getMessage() instanceof OpenFromCloudController controller) {
                CloudTestSupport.find(controller, JTextField.class).setText(graphID.toString());
                return NotifyDescriptor.OK_OPTION;
            }
            return CloudTestSupport.isMasterPasswordPrompt(descriptor)
                    ? CloudTestSupport.enterMasterPassword(descriptor, CloudTestSupport.MASTER_PASSWORD)
                    : NotifyDescriptor.CANCEL_OPTION;
        };
        // The action is started on the event thread; the open goes on after it returns.
        SwingUtilities.invokeAndWait(() -> SystemAction.get(OpenFromCloudAction.class).actionPerformed(null));
    }

    /**
     * The link on the host's command line; returns once the start-up queue has handled it.
     */
    private static void processLink(String link) throws Exception {
        CommandLine.getDefault().process("--cloud", link);
        // A marker task queued behind the link counts the latch down; the assertion fails if it
        // has not run within 10 seconds.
        CountDownLatch handled = new CountDownLatch(1);
        UIRunQueue.instance().queue(200, "handled", handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    /**
     * The open registers the cloud graph in the same event-thread task that opens its window, so
     * the window is returned once that task has ended.
     */
    private static GraphWindow awaitWindow(String name) throws Exception {
        GraphWindow window = await(() -> windows(name).stream().findFirst().orElse(null));
        // An empty event-thread task returns only after the task that opened the window has ended.
        SwingUtilities.invokeAndWait(() -> { });
        return window;
    }

    private static List<GraphWindow> windows(String name) {
        return TopComponent.getRegistry().getOpened().stream()
                .filter(tc -> tc instanceof GraphWindow && name.equals(tc.getDisplayName()))
                .map(tc -> (GraphWindow) tc).toList();
    }

    private static List<String> attachmentTexts(GraphID graphID) throws Exception {
        // Graphs here hold only the domain, so the first entity is it.
        ElneroEntity domain = GraphStoreHelper.getEntities(graphID).values().iterator().next();
        Attachments attachments = (Attachments) domain.getValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            // Each attachment's file is read from the FileStore by its ID as text.
            texts.add(Files.readString(FileStore.getDefault().get(attachments.get(i).getId()).toPath()));
        }
        return texts;
    }

    private static CloudGraphQueryState lockState(GraphID graphID) throws Exception {
        // The lock state as the server reports it for the signed-in user.
        return CloudGraphQueryUtils.findGraph(CloudAuth.getDefault(), graphID).getQueryState();
    }

    /**
     * A new version of the same stored JSON whose history MAC does not match it.
     */
    private static void uploadWithAChangedMac(GraphID graphID) throws Exception {
        String caseId = CloudGraphQueryUtils.findGraph(CloudAuth.getDefault(), graphID).getGraphMetadata().getCaseId().toString();
        String stored = GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), null, CloudGraphSchemaVersion.SCHEMA_VERSION_2_0_0);
        // The upload is made under the user's lock, which is removed afterwards so the next open
        // finds the graph unlocked.
        CloudGraphQueryUtils.lock(CloudAuth.getDefault(), graphID);
        GraphStoreRestClient.createSendGraphWriter(false, graphID.toString(), writer -> {
            writer.queueGraph("graph", "g.json", stored);
            writer.queueText("caseId", caseId);
            // The code is built from a fixed byte array rather than computed from the stored JSON.
            writer.queueJson("messageAuthentication", "{\"algorithm\":\"GMAC\",\"code\":\"" + Base64.getEncoder().encodeToString(new byte[28]) + "\"}");
        });
        CloudGraphQueryUtils.removeLock(graphID);
    }
}
