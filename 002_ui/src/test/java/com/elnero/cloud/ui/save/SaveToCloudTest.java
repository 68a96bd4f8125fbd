package com.elnero.cloud.ui.save;

import static com.elnero.cloud.ui.CloudTestSupport.await;
import static com.elnero.cloud.ui.CloudTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.crypto.GraphEncryptor;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CaseMember;
import com.elnero.cloud.data.CloudGraphContent;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.elnero.cloud.data.GraphEncryptionConfig;
import com.elnero.cloud.lock.CloudGraphQueryState;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import com.elnero.cloud.ui.cases.CaseSelectionUI;
import com.elnero.cloud.ui.cases.CaseTableModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.paterva.elnero.browser.SystemBrowser;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.ui.table.IconText;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.netbeans.swing.etable.ETable;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;

/**
 * Save To Elnero Cases from the File menu, against the stand-in cloud server.
 */
class SaveToCloudTest {

    private static final CloudGraphSchemaVersion SUPPORTED = CloudGraphSchemaVersion.SCHEMA_VERSION_2_0_0;
    private final SaveToCloudAction action = SystemAction.get(SaveToCloudAction.class);

    @BeforeAll
    static void signIn() throws Exception {
        CloudTestSupport.signIn();
    }

    @AfterEach
    void cancelDialogs() {
        TestDialogDisplayer.answer = descriptor -> NotifyDescriptor.CANCEL_OPTION;
    }

    @Test
    void plainGraphIsSavedWithItsAttachmentsThenAsANewVersion() throws Exception {
        GraphID other = CloudTestSupport.openGraph("Other");
        GraphID graphID = CloudTestSupport.openGraph("Footprint");
        assertTrue(action.isEnabled());
        TestDialogDisplayer.answer = CloudTestSupport.saveTo("Inbox", "Footprint in Inbox", true);
        // The user turns to another graph's window while the upload runs.
        SwingUtilities.invokeAndWait(() -> {
            action.performAction();
            GraphDataUtils.getTopComponent(other).requestActive();
        });

        SystemBrowser browser = (SystemBrowser) HtmlBrowser.URLDisplayer.getDefault();
        await(() -> ("Elnero Portal /portal/graphs/" + graphID).equals(browser.getLastTitle()));
        assertTrue(CloudGraphRegistry.getDefault().isEditable(graphID));
        assertEquals("Footprint in Inbox", RecentCloudGraphs.getDefault().getCloudGraphs().get(graphID.toString()));
        GraphDataObject dataObject = GraphDataUtils.getTopComponent(graphID).getLookup().lookup(GraphDataObject.class);
        assertEquals("Footprint in Inbox", dataObject.getName());
        assertFalse(dataObject.isModified());
        assertEquals("Other", GraphDataUtils.getTopComponent(other).getLookup().lookup(GraphDataObject.class).getName());
        assertTrue(NbPreferences.forModule(SaveToCloudAction.class).getBoolean("openBrowserGraph", false));
        String json = GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), null, SUPPORTED);
        assertTrue(json.contains("\"example.com\"") && json.contains("Footprint in Inbox"), json);
        assertArrayEquals(bytes("whois"), GraphStoreRestClient.fetchCloudGraphAttachments(graphID.toString(), 0, null));
        assertArrayEquals(bytes("png"), GraphStoreRestClient.fetchCloudGraphAttachments(graphID.toString(), 1, null));

        int dialogs = TestDialogDisplayer.SHOWN.size();
        CloudTestSupport.saveAgain(graphID);
        assertEquals(dialogs, TestDialogDisplayer.SHOWN.size());
    }

    @Test
    void encryptedGraphIsStoredEncryptedAndSignedThenSavedWithTheSameGraphKey() throws Exception {
        GraphID graphID = CloudTestSupport.saveNewGraph("Secret Footprint", "Encrypted Investigation");

        String caseId = CloudGraphRegistry.getDefault().getCloudGraph(graphID).getCase().getId().toString();
        GraphEncryptor encryptor = GraphEncryptor.forExistingGraph(GraphStoreRestClient.fetchCaseKey(caseId),
                GraphStoreRestClient.fetchGraphKey(caseId, graphID.toString()));
        assertDecrypts(encryptor, graphID);

        CloudTestSupport.saveAgain(graphID);
        assertDecrypts(encryptor, graphID);
    }

    @Test
    void graphLockedByAnotherUserIsNotUploaded() throws Exception {
        GraphID graphID = CloudTestSupport.saveNewGraph("Shared Footprint", "Shared Investigation");
        String version = CloudTestSupport.newestVersion(graphID);
        CloudGraphQueryUtils.removeLock(graphID);
        assertEquals(200, CloudTestSupport.sendAs("reviewer@example.com", "reviewer-pw", "PUT", "/graphs/" + graphID + "/lock"));

        TestDialogDisplayer.SHOWN.clear();
        SwingUtilities.invokeAndWait(action::performAction);
        NotifyDescriptor error = TestDialogDisplayer.awaitTitle("Save To Elnero Cases");
        assertTrue(((String) error.getMessage()).endsWith(CloudGraphQueryState.GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK.getMsg()));
        assertEquals(version, CloudTestSupport.newestVersion(graphID));
    }

    @Test
    void caseTableListsWriteableCasesWithTheInboxSelectedAndOffersANewCase() throws Exception {
        Case[] cases = GraphStoreRestClient.fetchCaseList();
        AtomicBoolean ended = new AtomicBoolean();
        AtomicReference<CaseSelectionUI> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> shown.set(new CaseSelectionUI(cases, () -> ended.set(true))));
        CaseSelectionUI caseSelection = shown.get();
        assertEquals(List.of("Encrypted Investigation", "Inbox", "Shared Investigation"),
                caseSelection.getModel().getRows().stream().map(Case::getName).toList());
        ETable table = caseSelection.getCaseTable();
        assertEquals("Inbox", caseSelection.getModel().getRow(table.convertRowIndexToModel(table.getSelectedRow())).getName());

        find(caseSelection, JButton.class).doClick();
        assertTrue(ended.get());
        SystemBrowser browser = (SystemBrowser) HtmlBrowser.URLDisplayer.getDefault();
        await(() -> "Elnero Portal /portal/cases".equals(browser.getLastTitle()));

        // A case the owner has left, with the user its only member, as a contributor
        Case left = new Case(UUID.randomUUID(), "Left Case", UUID.randomUUID(), false, false, new Date(), new Date(),
                new CaseMember[]{new CaseMember(CloudTestSupport.ANALYST, "CONTRIBUTOR")});
        IconText name = (IconText) new CaseTableModel(List.of(left), true).getValueAt(0, 0);
        assertEquals("Left Case", name.toString());
    }

    /**
     * The newest stored JSON hides the graph, its MAC verifies against the history, and it and
     * the first attachment decrypt with the graph key.
     */
    private static void assertDecrypts(GraphEncryptor encryptor, GraphID graphID) throws Exception {
        String stored = GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), null, SUPPORTED);
        assertFalse(stored.contains("example.com"), stored);
        encryptor.verifyEncryptedGraphJson(GraphStoreRestClient.fetchGraphHistory(graphID.toString()).getMac(), stored);
        GraphEncryptionConfig config = new ObjectMapper().readValue(stored, CloudGraphContent.class).getEncryption();
        assertTrue(encryptor.decryptGraphJson(config, stored).contains("\"example.com\""));
        assertArrayEquals(bytes("whois"), encryptor.decryptFileContent(config,
                GraphStoreRestClient.fetchCloudGraphAttachments(graphID.toString(), 0, null)));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
