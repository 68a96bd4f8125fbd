/*
 * Tests how DefaultCloudGraphKeystore and MasterKeyStore keep the user's key pair and master key.
 * The keys are reached through GraphEncryptor and through a second keystore instance that plays
 * the next start. Dialogs go through TestDialogDisplayer, whose answer function each test sets, so
 * master password prompts are recorded in prompts and either answered with a password or
 * cancelled. Before each test the default keystore is reset and the list of shown dialogs is
 * cleared. After each test the answer falls back to cancelling everything, so a prompt raised
 * later finds an answer.
 */
package com.elnero.cloud.crypto;

import static com.elnero.cloud.crypto.CloudGraphKeystore.DefaultCloudGraphKeystore.MASTER_KEY_UPDATE_INTERVAL;
import static com.elnero.cloud.crypto.CloudGraphKeystore.DefaultCloudGraphKeystore.PREF_KEYPAIR;
import static com.elnero.cloud.crypto.CloudGraphKeystore.DefaultCloudGraphKeystore.PREF_MASTER_KEY_LAST_UPDATE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.crypto.CloudGraphKeystore.DefaultCloudGraphKeystore;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import com.paterva.elnero.browser.SystemBrowser;
import com.paterva.elnero.core.GraphID;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.modules.Places;
import org.openide.util.NbPreferences;

/**
 * The user's key pair and master key as GraphEncryptor and the start reach them, against the
 * stand-in cloud server.
 */
class CloudGraphKeystoreTest {

    /**
     * Module preferences of the keystore class, where the key pair and the time of the last master
     * key update are kept; the tests read them to see what was stored.
     */
    private static final Preferences PREFS = NbPreferences.forModule(DefaultCloudGraphKeystore.class);
    /**
     * Master password prompts seen by the answer function, which the assertions count.
     */
    private final List<NotifyDescriptor> prompts = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void signIn() throws Exception {
        CloudTestSupport.signIn();
    }

    @BeforeEach
    void nothingKept() {
        CloudGraphKeystore.getDefault().reset();
        TestDialogDisplayer.SHOWN.clear();
    }

    @AfterEach
    void cancelDialogs() {
        TestDialogDisplayer.answer = descriptor -> NotifyDescriptor.CANCEL_OPTION;
    }

    @Test
    void firstUseAsksOnceAndTheNextStartOpensTheKeysWithoutAsking() throws Exception {
        answerMasterPassword(CloudTestSupport.MASTER_PASSWORD);
        // Two new graphs are encrypted with the key of the first encrypted case, and only the
        // first one prompts, because the key stays in the default keystore.
        GraphEncryptor.forNewGraph(encryptedCaseKey(), GraphID.create());
        GraphEncryptor.forNewGraph(encryptedCaseKey(), GraphID.create());
        assertEquals(1, prompts.size());
        assertNotNull(PREFS.get(PREF_KEYPAIR, null));
        assertTrue(new File(Places.getUserDirectory(), "GraphKeystore.pkcs12").exists());

        // A fresh instance plays the next start: init succeeds from the kept key pair and keystore
        // file without a new prompt, and it yields the same private key.
        DefaultCloudGraphKeystore nextStart = new DefaultCloudGraphKeystore();
        assertTrue(nextStart.init());
        assertEquals(CloudGraphKeystore.getDefault().getPrivateKey(), nextStart.getPrivateKey());
        assertEquals(1, prompts.size());
    }

    @Test
    void aMasterKeyOlderThanFourteenDaysIsAskedForAgainAndCancelPostponesIt() throws Exception {
        answerMasterPassword(CloudTestSupport.MASTER_PASSWORD);
        CloudGraphKeystore.getDefault().getPrivateKey();
        // The last update is set 1000 ms past the interval, so the stored master key counts as too
        // old and init asks again.
        PREFS.putLong(PREF_MASTER_KEY_LAST_UPDATE, System.currentTimeMillis() - MASTER_KEY_UPDATE_INTERVAL - 1000);

        // This time the prompt is cancelled: init still returns true, tells the user the prompt
        // will come later, and removes the stored key pair and master key.
        answerMasterPassword(null);
        assertTrue(new DefaultCloudGraphKeystore().init());
        TestDialogDisplayer.awaitMessage("Master Password will be asked on next startup or cloud graph operation");
        assertEquals(2, prompts.size());
        assertNull(PREFS.get(PREF_KEYPAIR, null));
        assertNull(MasterKeyStore.getDefault().readMasterKeyFromStore());
    }

    @Test
    void aWrongMasterPasswordKeepsNothing() throws Exception {
        // A wrong password makes encryption of a new graph fail with a GeneralSecurityException,
        // and neither the key pair nor the master key is stored.
        answerMasterPassword("wrong password");
        GeneralSecurityException wrong = assertThrows(GeneralSecurityException.class,
                () -> GraphEncryptor.forNewGraph(encryptedCaseKey(), GraphID.create()));
        assertEquals("Master password is invalid or wrong.", wrong.getMessage());
        assertNull(PREFS.get(PREF_KEYPAIR, null));
        assertNull(MasterKeyStore.getDefault().readMasterKeyFromStore());
    }

    @Test
    void aKeystoreFileWhosePasswordIsLostIsMadeAgain() throws Exception {
        MasterKeyStore store = MasterKeyStore.getDefault();
        // The test only checks that the same key bytes come back.
        SecretKey masterKey = new SecretKeySpec(new byte[32], "AES");
        store.storeMasterKey(masterKey);
        // Removing the stored keystore password leaves the existing file unreadable; storing again
        // must recreate the file rather than fail, and reading then returns the key.
        PREFS.remove("MasterKeyStore.KeystorePass");
        store.storeMasterKey(masterKey);
        assertArrayEquals(masterKey.getEncoded(), store.readMasterKeyFromStore().getEncoded());
    }

    @Test
    void signingOutResetsTheKeysAndAUserWithoutAKeyPairIsSentToTheSetUpPage() throws Exception {
        answerMasterPassword(CloudTestSupport.MASTER_PASSWORD);
        CloudGraphKeystore.getDefault().getPrivateKey();
        CloudAuth auth = CloudAuth.getDefault();
        // Silent sign-out also clears the kept key pair and the master key.
        auth.logout(true);
        assertNull(PREFS.get(PREF_KEYPAIR, null));
        assertNull(MasterKeyStore.getDefault().readMasterKeyFromStore());

        // The reviewer has no key pair on the server, so getPrivateKey answers null and a Master
        // Password dialog links to the set-up page.
        CloudTestSupport.server().getSignIn().setSignInUser("reviewer@example.com");
        try {
            CloudTestSupport.signIn();
            TestDialogDisplayer.SHOWN.clear();
            assertNull(CloudGraphKeystore.getDefault().getPrivateKey());
            JPanel setUp = (JPanel) TestDialogDisplayer.awaitTitle("Master Password").getMessage();
            assertEquals("Your Master Password has not been set. Please set it here:", ((JLabel) setUp.getComponent(0)).getText());
            JLabel link = (JLabel) setUp.getComponent(1);
            // The panel is placed in a dialog and the click is dispatched on the event thread, so
            // the link's mouse handling runs as it does in the app; the browser should then show
            // the portal's encryption page.
            SwingUtilities.invokeAndWait(() -> {
                new JDialog().add(setUp);
                link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
            });
            SystemBrowser browser = (SystemBrowser) HtmlBrowser.URLDisplayer.getDefault();
            CloudTestSupport.await(() -> "Elnero Portal /portal/encryption".equals(browser.getLastTitle()));
        } finally {
            auth.logout(true);
            CloudTestSupport.server().getSignIn().setSignInUser(CloudTestSupport.ANALYST);
            CloudTestSupport.signIn();
        }
    }

    /**
     * The user answers the master password prompt with the password, or cancels it for null.
     */
    private void answerMasterPassword(String password) {
        TestDialogDisplayer.answer = descriptor -> {
            // Other dialogs are cancelled and not recorded, so prompts holds master password
            // prompts only.
            if (!CloudTestSupport.isMasterPasswordPrompt(descriptor)) {
                return NotifyDescriptor.CANCEL_OPTION;
            }
            prompts.add(descriptor);
            return password == null ? NotifyDescriptor.CANCEL_OPTION : CloudTestSupport.enterMasterPassword(descriptor, password);
        };
    }

    private static CaseKey encryptedCaseKey() throws Exception {
        Case encrypted = Arrays.stream(GraphStoreRestClient.fetchCaseList()).filter(Case::isEncrypted).findFirst().orElseThrow();
        return GraphStoreRestClient.fetchCaseKey(encrypted.getId().toString());
    }
}
