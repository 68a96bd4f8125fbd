/*
 * Drives the module's whole sign-in cycle: browser sign-in, token refresh, restart from the stored
 * refresh token, sign-out, and a restart against an unreachable issuer. It also checks the open
 * action without cloud auth, and the test open and save actions on their sample graph. All tests
 * share one JVM, one server and one CloudAuth. So each sets the state it needs itself: the sign-in
 * test signs out first, and the licence test turns cloud auth off, which the next signIn turns on
 * again.
 */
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
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.openide.awt.HtmlBrowser;
import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * The module as the host starts it, against the stand-in cloud server.
 */
class ModuleStartTest {

    /**
     * Expected elnero_id claim in the access token once the analyst has signed in.
     */
    private static final String ANALYST_ID = "0f6b2d9a-3c4e-4a8b-9e1f-2a3b4c5d6e7f";

    @Test
    void signInThroughTheBrowserThenSignOut() throws Exception {
        // Sign out first: signIn goes through the browser only when auth is not already
        // authorized, and an earlier test may have signed in.
        CloudAuth.getDefault().logout(true);
        CloudAuth auth = CloudTestSupport.signIn();

        assertTrue(auth.isAuthorized());
        assertEquals(ANALYST_ID, auth.getAccessToken().getOtherClaims().get("elnero_id"));
        // The refresh token kept in the module's preferences; it is put back later to try a
        // restart against an unreachable issuer.
        String storedRefreshToken = NbPreferences.forModule(DefaultCloudAuth.class).get("elnero.auth.refresh.token", "");
        assertFalse(storedRefreshToken.isEmpty());
        assertEquals("ExampleApp", awaitBrowserTitle());

        // The conf from CloudTestSupport sets the refresh timer to one second, so a new token must
        // appear well within await's 200 polls of 50 ms, about 10 seconds.
        String firstToken = auth.getAccessTokenString();
        CloudTestSupport.await(() -> !firstToken.equals(auth.getAccessTokenString()));
        assertTrue(auth.isAuthorized());

        // A fresh instance stands for a restarted host: init reads the stored refresh token and is
        // authorized without the browser.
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

        // Point the issuer at port 1 on localhost, where no server answers, and put the old
        // refresh token back, so init's refresh cannot reach the issuer and the instance stays
        // unauthorized; the real conf is written back afterwards for later tests.
        CloudTestSupport.writeConf(CloudTestSupport.conf().replaceAll("keycloak-issuer-url-prefix=.*", "keycloak-issuer-url-prefix=http://localhost:1/auth"));
        NbPreferences.forModule(DefaultCloudAuth.class).put("elnero.auth.refresh.token", storedRefreshToken);
        DefaultCloudAuth unreachable = new DefaultCloudAuth();
        unreachable.init(false);
        assertFalse(unreachable.isAuthorized());
        CloudTestSupport.writeConf(CloudTestSupport.conf());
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
        GraphWindow window = CloudTestSupport.await(() -> TopComponent.getRegistry().getOpened().stream()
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
        String json = CloudTestSupport.await(() -> Files.exists(written) && TestDialogDisplayer.SHOWN.size() > 0 ? Files.readString(written) : null);
        Files.delete(written);
        assertTrue(json.contains("mail.example.com") && json.contains("93.184.216.35"), json);
    }

    /**
     * The title comes from the page signIn opened in the browser; await polls until getLastTitle
     * returns one.
     */
    private static String awaitBrowserTitle() throws Exception {
        SystemBrowser browser = (SystemBrowser) HtmlBrowser.URLDisplayer.getDefault();
        return CloudTestSupport.await(browser::getLastTitle);
    }
}
