package com.elnero.cloud.ui;

import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.licensing.UserInfo;
import elnero.cloudserver.CloudServer;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import javax.swing.JPasswordField;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.modules.Places;
import org.openide.util.NbPreferences;

/**
 * One stand-in cloud server for the tests of this JVM, since the module's cloud auth is one per
 * program; the user dir's cloud-debug.conf points at it.
 */
public final class CloudTestSupport {

    public static final String ANALYST = "analyst@example.com";
    public static final String MASTER_PASSWORD = "correct horse battery staple";
    private static CloudServer server;

    private CloudTestSupport() {
    }

    public static synchronized CloudServer server() throws Exception {
        if (server == null) {
            server = new CloudServer(0, new File("../stubs/cloud-server/seed.json"), 300, 1800, null).start();
            writeConf(conf());
        }
        return server;
    }

    /**
     * The server's lines with a refresh timer of one second.
     */
    public static String conf() throws Exception {
        return server().getCloudDebugConf().replaceAll("token-refresh-seconds=.*", "token-refresh-seconds=1");
    }

    public static void writeConf(String conf) throws Exception {
        Path file = Places.getUserDirectory().toPath().resolve("etc/cloud-debug.conf");
        Files.createDirectories(file.getParent());
        Files.writeString(file, conf);
    }

    /**
     * As the host does after an Elnero ID activation: cloud auth on, the analyst signed in through
     * the browser, the host's user e-mail set to the analyst's.
     */
    public static CloudAuth signIn() throws Exception {
        server();
        CloudAuth auth = CloudAuth.getDefault();
        auth.setCloudAuthEnabled(true);
        if (!auth.isAuthorized()) {
            HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(auth.getAuthUrl(false, false, false)));
            auth.login(false, false, false, false, false);
        }
        NbPreferences.forModule(UserInfo.class).put("user.email", ANALYST);
        return auth;
    }

    /**
     * A graph store request of another user, signed in with a password.
     */
    public static int sendAs(String email, String password, String method, String path) throws Exception {
        String token = (String) server().getSignIn().passwordGrant(email, password).get("access_token");
        HttpRequest request = HttpRequest.newBuilder(URI.create(CloudAuth.getDefault().getCloudSyncUrl() + path))
                .header("Authorization", "Bearer " + token).method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * The first component of the type inside the container, depth first.
     */
    public static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers the keystore's master password prompt with the password, OK.
     */
    public static Object enterMasterPassword(NotifyDescriptor prompt, String password) {
        find((Container) prompt.getMessage(), JPasswordField.class).setText(password);
        return NotifyDescriptor.OK_OPTION;
    }

    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
}
