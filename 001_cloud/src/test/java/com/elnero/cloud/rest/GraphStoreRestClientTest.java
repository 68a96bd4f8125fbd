/*
 * Exercises GraphStoreRestClient and CloudGraphQueryUtils against an in-process CloudServer that
 * starts once, on a free port, from a seed file. Two users sign in up front through password
 * grants. Each test picks the acting user by handing TestCloudAuth the sync URL and one of the two
 * access tokens, so switching users mid-test is just another use call. Graphs are written through
 * the upload helper. It queues a graph body, a case ID, two attachments, a message authentication
 * block and a graph key, each built from the JSON text, so later fetches can be matched to the
 * upload that produced them. Every test creates fresh graph IDs, so graphs from different tests do
 * not collide on the shared server.
 */
package com.elnero.cloud.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.TestCloudAuth;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.elnero.cloud.data.GraphHistory;
import com.elnero.cloud.data.NewCase;
import com.elnero.cloud.lock.CloudGraphQueryState;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.core.GraphID;
import elnero.cloudserver.CloudServer;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module's graph store client against the stand-in cloud server.
 */
class GraphStoreRestClientTest {

    /**
     * Schema version the client claims to support when fetching graph content; a graph stored with
     * schemaVersion 3.0.0 is refused under it.
     */
    private static final CloudGraphSchemaVersion SUPPORTED = CloudGraphSchemaVersion.parse("2.0.0");
    private static CloudServer server;
    private static String syncUrl;
    private static String analyst;
    private static String reviewer;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so the sync URL is read back from the debug
        // configuration rather than built from a fixed port.
        server = new CloudServer(0, new File("../stubs/cloud-server/seed.json"), 300, 1800, null).start();
        Properties conf = new Properties();
        // The debug configuration is in properties format, so Properties parses it and the
        // cloud-sync-url key gives the base URL every client call uses.
        conf.load(new StringReader(server.getCloudDebugConf()));
        syncUrl = conf.getProperty("cloud-sync-url");
        // Tokens are fetched once for the whole class; the tests only switch which one is active.
        analyst = (String) server.getSignIn().passwordGrant("analyst@example.com", "analyst-pw").get("access_token");
        reviewer = (String) server.getSignIn().passwordGrant("reviewer@example.com", "reviewer-pw").get("access_token");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void keyPairsCasesAndSettings() throws Exception {
        TestCloudAuth.use(syncUrl, reviewer);
        // The reviewer has no key pair on the server and the client answers null for that, while
        // the analyst's key pair carries an encrypted private key.
        assertNull(GraphStoreRestClient.fetchKeyPair());
        TestCloudAuth.use(syncUrl, analyst);
        assertNotNull(GraphStoreRestClient.fetchKeyPair().getEncryptedPrivateKey());
        Case encrypted = findCase("Encrypted Investigation");
        assertTrue(encrypted.isEncrypted());
        assertEquals("Encrypted Investigation", GraphStoreRestClient.fetchCase(encrypted.getId().toString()).getName());
        assertEquals(encrypted.getId(), GraphStoreRestClient.fetchCaseKey(encrypted.getId().toString()).getCaseId());
        assertEquals(false, GraphStoreRestClient.fetchOrganizationSettings().isMandatoryEncryption());

        // Creating a case makes the caller its first member with the OWNER role, and the case can
        // then be found by name in the case list.
        GraphStoreRestClient.createNewCase(new NewCase("Phishing Wave", null));
        assertEquals("OWNER", findCase("Phishing Wave").getMembers()[0].getRole());

        // A random UUID names no case, so the server answers 404 and the client raises an
        // IOException whose message ends with that status code.
        IOException unknown = assertThrows(IOException.class, () -> GraphStoreRestClient.fetchCase(UUID.randomUUID().toString()));
        assertTrue(unknown.getMessage().endsWith("Error code: 404"), unknown.getMessage());
    }

    @Test
    void lockStatesFollowTheRequests() throws Exception {
        TestCloudAuth.use(syncUrl, analyst);
        GraphID graphID = GraphID.create();
        CloudAuth auth = CloudAuth.getDefault();
        // Before any upload, the query reports that the graph does not exist yet rather than any
        // lock state.
        assertEquals(CloudGraphQueryState.ERROR__GRAPH_DOES_NOT_EXIST_YET, CloudGraphQueryUtils.findGraph(auth, graphID).getQueryState());

        // Uploading a new graph leaves the uploader holding its lock, so a later find by the same
        // user sees the lock as theirs.
        upload(true, graphID, findCase("Shared Investigation"), "{\"name\":\"g\"}");
        assertEquals(CloudGraphQueryState.GRAPH_EXISTS_AND_USER_HAS_LOCK, CloudGraphQueryUtils.findGraph(auth, graphID).getQueryState());
        TestCloudAuth.use(syncUrl, reviewer);
        // The reviewer's lock attempt fails while the analyst holds the lock, and removeLock has
        // to run as the analyst.
        assertEquals(CloudGraphQueryState.GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK, CloudGraphQueryUtils.lock(auth, graphID).getQueryState());
        TestCloudAuth.use(syncUrl, analyst);
        assertTrue(CloudGraphQueryUtils.removeLock(graphID));
        assertEquals(CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED, CloudGraphQueryUtils.findGraph(auth, graphID).getQueryState());

        GraphID reviewOnly = GraphID.create();
        TestCloudAuth.use(syncUrl, reviewer);
        // The reviewer uploads into the Review Only case; the analyst's later lock request on that
        // graph ends in the cannot-lock error state, which is distinct from another user holding
        // the lock.
        upload(true, reviewOnly, findCase("Review Only"), "{\"name\":\"r\"}");
        TestCloudAuth.use(syncUrl, analyst);
        assertEquals(CloudGraphQueryState.ERROR_LOCKPUT__GRAPH_EXISTS_BUT_USER_CANNOT_LOCK1, CloudGraphQueryUtils.lock(auth, reviewOnly).getQueryState());
    }

    @Test
    void contentVersionsAttachmentsHistoryAndKeys() throws Exception {
        TestCloudAuth.use(syncUrl, analyst);
        Case aCase = findCase("Shared Investigation");
        GraphID graphID = GraphID.create();
        upload(true, graphID, aCase, "{\"name\":\"first\"}");
        // History is read right after the first upload, so its version ID names the first content;
        // the short sleep gives the second upload a later time.
        String firstVersion = GraphStoreRestClient.fetchGraphHistory(graphID.toString()).getVersionId().toString();
        Thread.sleep(5);
        upload(false, graphID, aCase, "{\"name\":\"second\"}");

        // A null version fetches the newest content, while a version ID fetches that particular
        // version.
        assertEquals("{\"name\":\"second\"}", GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), null, SUPPORTED));
        assertEquals("{\"name\":\"first\"}", GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), firstVersion, SUPPORTED));
        // Attachment index 1 is the second queued attachment, att1.txt, so its bytes are "att1 of
        // " followed by the second JSON.
        assertArrayEquals("att1 of {\"name\":\"second\"}".getBytes(StandardCharsets.UTF_8),
                GraphStoreRestClient.fetchCloudGraphAttachments(graphID.toString(), 1, null));
        GraphHistory newest = GraphStoreRestClient.fetchGraphHistory(graphID.toString());
        // The MAC code and the graph key come from the newest upload and match the strings upload
        // built from the second JSON.
        assertEquals("mac of {\"name\":\"second\"}", newest.getMac().getCode());
        assertEquals("key of {\"name\":\"second\"}", GraphStoreRestClient.fetchGraphKey(aCase.getId().toString(), graphID.toString()).getEncryptedKey());

        // The third upload declares schemaVersion 3.0.0 inside the graph JSON. Fetching the newest
        // version then fails with a message that holds the schema-version prefix followed by
        // 3.0.0.
        upload(false, graphID, aCase, "{\"name\":\"third\",\"schemaVersion\":\"3.0.0\"}");
        IOException newer = assertThrows(IOException.class, () -> GraphStoreRestClient.fetchCloudGraphJson(graphID.toString(), null, SUPPORTED));
        assertTrue(newer.getMessage().contains(GraphStoreRestClient.GRAPH_STORE_SCHEMA_VERSION + "3.0.0"), newer.getMessage());
    }

    private static Case findCase(String name) throws IOException {
        // Throws NoSuchElementException when no case has the name; when names repeat, the first
        // one listed wins.
        return Arrays.stream(GraphStoreRestClient.fetchCaseList()).filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void upload(boolean isNew, GraphID graphID, Case aCase, String json) throws IOException {
        // isNew is true once per graph ID for the creating upload and false for each later version
        // of that graph.
        GraphStoreRestClient.createSendGraphWriter(isNew, graphID.toString(), writer -> {
            writer.queueGraph("graph", "g.json", json);
            writer.queueText("caseId", aCase.getId().toString());
            writer.queueFileContent("attachments", "att0.png", ("att0 of " + json).getBytes(StandardCharsets.UTF_8));
            writer.queueFileContent("attachments", "att1.txt", ("att1 of " + json).getBytes(StandardCharsets.UTF_8));
            // Quotes in the JSON are escaped so the text can sit inside a JSON string, and the
            // code reads back as "mac of " plus the raw JSON.
            writer.queueJson("messageAuthentication", "{\"algorithm\":\"GMAC\",\"code\":\"mac of " + json.replace("\"", "\\\"") + "\"}");
            // Each upload uses a random case key ID; only the encrypted key text is checked later.
            writer.queueJson("graphKey", "{\"caseKeyId\":\"" + UUID.randomUUID() + "\",\"encryptionConfig\":{\"algorithm\":\"AES256_GCM\"},"
                    + "\"encryptedKey\":\"key of " + json.replace("\"", "\\\"") + "\"}");
        });
    }
}
