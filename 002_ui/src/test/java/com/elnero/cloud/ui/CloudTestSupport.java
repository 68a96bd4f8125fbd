package com.elnero.cloud.ui;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.crypto.CloudGraphKeystore;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.serializer.NeoSpecialProperty;
import com.elnero.cloud.ui.cases.CaseSelectionUI;
import com.elnero.cloud.ui.save.SaveToCloudAction;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.store.GraphFactory;
import com.paterva.elnero.graph.wrapper.GraphStoreWriter;
import com.paterva.elnero.licensing.UserInfo;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.FileStore;
import elnero.cloudserver.CloudServer;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.modules.Places;
import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;

/**
 * One stand-in cloud server for the tests of this JVM, since the module's cloud auth is one per
 * program; the user dir's cloud-debug.conf points at it.
 */
public final class CloudTestSupport {

    public static final String ANALYST = "analyst@example.com";
    public static final String MASTER_PASSWORD = "correct horse battery staple";
    /**
     * The File menu's action, held as the menu holds it, from before the tests open graph windows.
     */
    private static final SaveToCloudAction SAVE = SystemAction.get(SaveToCloudAction.class);
    private static CloudServer server;

    private CloudTestSupport() {
    }

    public static synchronized CloudServer server() throws Exception {
        if (server == null) {
            server = new CloudServer(0, new File("../stubs/cloud-server/seed.json"), 300, 1800, null).start();
            writeConf(conf());
            Matcher portal = Pattern.compile("cloud-ui-url=(.*)/portal").matcher(conf());
            portal.find();
            System.setProperty(ElneroUrl.BASE_PROPERTY, portal.group(1));
            // A new server makes new key pairs; a master key the user dir kept from an earlier run
            // no longer opens them.
            CloudGraphKeystore.getDefault().reset();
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
     * As the host does after an Elnero ID activation: cloud auth on, the server's sign-in user (the
     * analyst unless a test changes it) signed in through the browser, the host's user e-mail set
     * to the analyst's.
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
     * Saves a new graph from its window to the case, as the user does with Save To Elnero Cases.
     */
    public static GraphID saveNewGraph(String name, String caseName) throws Exception {
        GraphID graphID = openGraph(name);
        TestDialogDisplayer.answer = saveTo(caseName, name, false);
        SwingUtilities.invokeAndWait(SAVE::performAction);
        await(() -> RecentCloudGraphs.getDefault().getCloudGraphs().containsKey(graphID.toString()));
        return graphID;
    }

    /**
     * Saves the graph again from its window, made the active one, and waits for the server's new version.
     */
    public static void saveAgain(GraphID graphID) throws Exception {
        activate(graphID);
        String version = newestVersion(graphID);
        SwingUtilities.invokeAndWait(SAVE::performAction);
        await(() -> !version.equals(newestVersion(graphID)));
    }

    public static String newestVersion(GraphID graphID) throws Exception {
        return GraphStoreRestClient.fetchGraphHistory(graphID.toString()).getVersionId().toString();
    }

    /**
     * A graph with a domain holding two attachments, open in the active graph window.
     */
    public static GraphID openGraph(String name) throws Exception {
        GraphID graphID = GraphID.create();
        GraphFactory.getDefault().createGraph(graphID, false, false);
        ElneroEntity domain = new ElneroEntity(EntityID.create(), "elnero.Domain");
        domain.setValue(new PropertyDescriptor(String.class, "fqdn", "Domain Name"), "example.com");
        Attachments attachments = new Attachments();
        attachments.add(attachment("whois.txt", "whois"));
        attachments.add(attachment("logo.png", "png"));
        domain.setValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor(), attachments);
        GraphStoreWriter.addEntities(graphID, List.of(domain));
        SwingUtilities.invokeAndWait(() -> GraphDataUtils.openGraph(graphID, name));
        activate(graphID);
        return graphID;
    }

    /**
     * Activates the graph's window, as the user's click on it would, until the File menu's action
     * follows it: under Xvfb a frame that the X server activates late can take the activation back.
     */
    private static void activate(GraphID graphID) throws Exception {
        await(() -> {
            SwingUtilities.invokeAndWait(() -> GraphDataUtils.getTopComponent(graphID).requestActive());
            return graphID.equals(SAVE.getTopGraphID());
        });
    }

    private static Attachment attachment(String fileName, String content) throws Exception {
        int id = FileStore.getDefault().add(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), fileName);
        return new Attachment(id, new FastURL("http://example.com/" + fileName));
    }

    /**
     * The user's answers: in the save dialog, the name, the browser choice and the case, then
     * Save; the master password when asked.
     */
    public static Function<NotifyDescriptor, Object> saveTo(String caseName, String graphName, boolean openInBrowser) {
        return descriptor -> {
            if (isMasterPasswordPrompt(descriptor)) {
                return enterMasterPassword(descriptor, MASTER_PASSWORD);
            }
            Container form = (Container) descriptor.getMessage();
            find(form, JTextField.class).setText(graphName);
            find(form, JCheckBox.class).setSelected(openInBrowser);
            CaseSelectionUI caseSelection = find(form, CaseSelectionUI.class);
            List<Case> cases = caseSelection.getModel().getRows();
            int row = caseSelection.getCaseTable().convertRowIndexToView(
                    cases.indexOf(cases.stream().filter(c -> c.getName().equals(caseName)).findFirst().orElseThrow()));
            caseSelection.getCaseTable().getSelectionModel().setSelectionInterval(row, row);
            return descriptor.getOptions()[0];
        };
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

    public static boolean isMasterPasswordPrompt(NotifyDescriptor descriptor) {
        return descriptor.getMessage() instanceof Container message && find(message, JPasswordField.class) != null;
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
