package com.elnero.cloud.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.ui.auth.DefaultCloudAuth;
import com.elnero.cloud.ui.open.OpenFromCloudAction;
import com.elnero.cloud.ui.open.TestOpenFromCloudAction;
import com.elnero.cloud.ui.save.TestSaveToCloudAction;
import com.paterva.elnero.browser.SystemBrowser;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.ui.graph.GraphWindow;
import elnero.cloudserver.CloudServer;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.awt.HtmlBrowser;
import org.openide.modules.Places;
import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * The module as the host starts it, against the stand-in cloud server.
 */
class ModuleStartTest {

    private static final String ANALYST_ID = "0f6b2d9a-3c4e-4a8b-9e1f-2a3b4c5d6e7f";
    private static CloudServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new CloudServer(0, new File("../stubs/cloud-server/seed.json"), 300, 1800, null).start();
        writeConf(conf());
    }

    /**
     * The server's lines with a refresh timer of one second.
     */
    private static String conf() {
        return server.getCloudDebugConf().replaceAll("token-refresh-seconds=.*", "token-refresh-seconds=1");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static void writeConf(String conf) throws Exception {
        Path file = Places.getUserDirectory().toPath().resolve("etc/cloud-debug.conf");
        Files.createDirectories(file.getParent());
        Files.writeString(file, conf);
    }

    @Test
    void signInThroughTheBrowserThenSignOut() throws Exception {
        CloudAuth auth = CloudAuth.getDefault();
        auth.setCloudAuthEnabled(true);
        String url = auth.getAuthUrl(false, false, false);
        HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
        auth.login(false, false, false, false, false);

        assertTrue(auth.isAuthorized());
        assertEquals(ANALYST_ID, auth.getAccessToken().getOtherClaims().get("elnero_id"));
        String storedRefreshToken = NbPreferences.forModule(DefaultCloudAuth.class).get("elnero.auth.refresh.token", "");
        assertFalse(storedRefreshToken.isEmpty());
        assertEquals("ExampleApp", awaitBrowserTitle());

        String firstToken = auth.getAccessTokenString();
        await(() -> firstToken.equals(auth.getAccessTokenString()) ? null : true);
        assertTrue(auth.isAuthorized());

        DefaultCloudAuth restarted = new DefaultCloudAuth();
        restarted.init(false);
        assertTrue(restarted.isAuthorized());

        auth.logout(true);
        assertTrue(auth.isLoggedOut());
        assertFalse(auth.isAuthorized());
        assertNull(auth.getLogoutUrl());
        assertEquals("", NbPreferences.forModule(DefaultCloudAuth.class).get("elnero.auth.refresh.token", ""));
        auth.resetLoggedOut();
        assertFalse(auth.isLoggedOut());

        writeConf(conf().replaceAll("keycloak-issuer-url-prefix=.*", "keycloak-issuer-url-prefix=http://localhost:1/auth"));
        NbPreferences.forModule(DefaultCloudAuth.class).put("elnero.auth.refresh.token", storedRefreshToken);
        DefaultCloudAuth unreachable = new DefaultCloudAuth();
        unreachable.init(false);
        assertFalse(unreachable.isAuthorized());
        writeConf(conf());
    }

    @Test
    void openFromCloudWithoutCloudAuthShowsTheLicenceWarning() throws Exception {
        CloudAuth.getDefault().setCloudAuthEnabled(false);
        SystemAction.get(OpenFromCloudAction.class).actionPerformed(null);
        assertNotNull(TestDialogDisplayer.awaitTitle("Elnero Beta Program Required"));
    }

    @Test
    void testOpenShowsTheSampleGraph() throws Exception {
        SystemAction.get(TestOpenFromCloudAction.class).actionPerformed(null);
        GraphWindow window = await(() -> TopComponent.getRegistry().getOpened().stream()
                .filter(tc -> tc instanceof GraphWindow && "L1 Footprint".equals(tc.getDisplayName()))
                .map(tc -> (GraphWindow) tc).findFirst().orElse(null));
        GraphID graphID = window.getGraphID();
        assertEquals(5, GraphStoreHelper.getEntities(graphID).size());
        assertEquals(4, GraphStoreHelper.getGraphStore(graphID).getLinks().size());
        assertTrue(CloudGraphRegistry.getDefault().isVersionOfCloudGraph(graphID));
    }

    @Test
    void testSaveWritesTheSampleAsCloudJson() throws Exception {
        Path written = Path.of("test_cloud_graph.json");
        Files.deleteIfExists(written);
        SystemAction.get(TestSaveToCloudAction.class).performAction();
        String json = await(() -> Files.exists(written) && TestDialogDisplayer.SHOWN.size() > 0 ? Files.readString(written) : null);
        Files.delete(written);
        assertTrue(json.contains("mail.example.com") && json.contains("93.184.216.35"), json);
    }

    private static String awaitBrowserTitle() throws Exception {
        SystemBrowser browser = (SystemBrowser) HtmlBrowser.URLDisplayer.getDefault();
        return await(browser::getLastTitle);
    }

    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
}
