/*
 * Holds the user's RSA key pair for cloud graphs; the private key is decrypted on the client with
 * a key derived from a master password. The default implementation stores the fetched key pair as
 * JSON in module preferences, with the private key still encrypted. It keeps the master key in
 * MasterKeyStore and records when that key was last entered. init uses that time to decide whether
 * the stored master key is still valid, the getters fetch and decrypt the key pair on demand, and
 * a scheduled check later clears everything and fetches again. Dialogs report failures, ask for
 * the password, or link to the page where the password is set.
 */
package com.elnero.cloud.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.crypto.util.CryptoUtilities;
import com.elnero.cloud.data.KeyDerivation;
import com.elnero.cloud.data.KeyPair;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.NormalException;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;
import org.openide.util.UserCancelException;

public interface CloudGraphKeystore {

    /**
     * Returns the implementation registered in the global Lookup, normally
     * DefaultCloudGraphKeystore through its ServiceProvider annotation, or null if none is
     * registered.
     */
    static CloudGraphKeystore getDefault() {
        return Lookup.getDefault().lookup(CloudGraphKeystore.class);
    }

    /**
     * Initializes the keystore, checks if Master Key exists in the keyring and it is not expired
     * and then starts a scheduler which will keep asking user for Master Key
     * if it is expired the next time the application restarts or cloud graph operations are required
     * @return True if successful, otherwise False
     */
    boolean init();

    void reset();

    UUID getKeyPairID() throws GeneralSecurityException, IOException;

    PublicKey getPublicKey() throws GeneralSecurityException, IOException;

    PrivateKey getPrivateKey() throws GeneralSecurityException, IOException;

    @ServiceProvider(service = CloudGraphKeystore.class)
    class DefaultCloudGraphKeystore implements CloudGraphKeystore {
        static final String PREF_KEYPAIR = "CloudGraph.Keypair";
        static final String PREF_MASTER_KEY_LAST_UPDATE = "CloudGraph.MasterKeyLastUpdate";
        /**
         * Fourteen days, that is 1,209,600,000 ms. Once this long has passed since the user last
         * typed the master password, it must be entered again.
         */
        static final long MASTER_KEY_UPDATE_INTERVAL = TimeUnit.DAYS.toMillis(14);
        private static final Logger LOG = Logger.getLogger(CloudGraphKeystore.DefaultCloudGraphKeystore.class.getName());

        private final Preferences prefs = NbPreferences.forModule(CloudGraphKeystore.DefaultCloudGraphKeystore.class);
        private final MasterKeyStore masterKeyStore = MasterKeyStore.getDefault();

        /**
         * Cache of the decrypted key pair. All three fields are null until refreshKeypairObjects
         * succeeds, and reset clears them again.
         */
        private UUID keyPairId;
        private PrivateKey privateKey;
        private PublicKey publicKey;

        @Override
        public boolean init() {
            try {
                String keypairJson = prefs.get(PREF_KEYPAIR, null);
                // With no stored key pair, init resets everything and returns false; the getters
                // can still fetch one from the cloud later.
                if (keypairJson == null) {
                    LOG.info("Key pair is missing, initialization failed");
                    reset();
                    return false;
                }

                // check master password expiration
                long lastUpdate = prefs.getLong(PREF_MASTER_KEY_LAST_UPDATE, 0);
                // A missing timestamp reads as 0, so the elapsed time equals the current epoch
                // time and timeRemaining is negative, which counts as expired. Example: a last
                // update 10 days ago leaves 14 - 10 = 4 days, 345,600,000 ms, which is logged as
                // 345,600 seconds.
                long timeElapsedSinceLastUpdate = System.currentTimeMillis() - lastUpdate;
                long timeRemaining = MASTER_KEY_UPDATE_INTERVAL - timeElapsedSinceLastUpdate;
                SecretKey masterKey = masterKeyStore.readMasterKeyFromStore();
                // For a missing or expired master key, the key pair is not decrypted here. Instead
                // a check is scheduled with no delay, and that task resets the keystore and
                // fetches from the cloud again.
                if (masterKey == null) {
                    LOG.info("Master Key not found");
                    // it will go on scheduleMasterKeyLifetimeCheck and prompt user for Master Key if it is required on cloud graph operations
                    scheduleMasterKeyLifetimeCheck(0);
                }
                else if (timeRemaining <= 0) {
                    LOG.info("Master Password lifetime expired, needs to be entered by user again");
                    scheduleMasterKeyLifetimeCheck(0);
                }
                else {
                    // With a valid stored master key, the cached key pair is decrypted without a
                    // prompt. The next check is set for when the remaining lifetime runs out.
                    ObjectMapper objectMapper = new ObjectMapper();
                    KeyPair keyPair = objectMapper.readValue(keypairJson, KeyPair.class);
                    refreshKeypairObjects(keyPair);
                    LOG.log(Level.INFO, "Scheduling lifetime check for Master Password in {0} seconds",
                            timeRemaining / 1000);
                    scheduleMasterKeyLifetimeCheck(timeRemaining);
                }
                LOG.info("Keystore initialized");
                return true;
            } catch (UserCancelException ex) {
                LOG.info("Keystore initialization aborted");
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                        "Master Password will be asked on next startup or cloud graph operation",
                        NotifyDescriptor.INFORMATION_MESSAGE);
                message.setTitle("Master Password");
                DialogDisplayer.getDefault().notify(message);
                return false;
            } catch (GeneralSecurityException | IOException ex) {
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                        ex.getMessage(),
                        NotifyDescriptor.ERROR_MESSAGE);
                message.setTitle("Master Password");
                DialogDisplayer.getDefault().notify(message);
                LOG.log(Level.WARNING, "Keystore initialization failed", ex);
                return false;
            }
        }

        @Override
        public void reset() {
            // Clears the in-memory keys, the stored key pair, the timestamp and the stored master
            // key, so the next getter call goes back to the cloud.
            LOG.log(Level.INFO, "Reset Cloud Graph Keystore");
            keyPairId = null;
            publicKey = null;
            privateKey = null;

            prefs.remove(PREF_KEYPAIR);
            prefs.remove(PREF_MASTER_KEY_LAST_UPDATE);
            masterKeyStore.reset();
        }

        @Override
        public UUID getKeyPairID() throws GeneralSecurityException, IOException {
            // Each getter fetches lazily when its own field is null. If fetchFromCloud returns
            // early because cloud auth is off, the user is not signed in, or no key pair exists,
            // the field stays null and null is returned.
            if (keyPairId == null) {
                fetchFromCloud();
            }
            return keyPairId;
        }

        @Override
        public PublicKey getPublicKey() throws GeneralSecurityException, IOException {
            if (publicKey == null) {
                fetchFromCloud();
            }
            return publicKey;
        }

        @Override
        public PrivateKey getPrivateKey() throws GeneralSecurityException, IOException {
            if (privateKey == null) {
                fetchFromCloud();
            }
            return privateKey;
        }

        /**
         * Synchronized, so two fetches on this instance never overlap. A caller that waited still
         * fetches again, because it does not recheck the fields.
         */
        synchronized void fetchFromCloud() throws GeneralSecurityException, IOException {
            if (!CloudAuth.getDefault().isCloudAuthEnabled()) {
                LOG.info("Cloud auth is disabled, skipping fetching keypair");
                return;
            } else if (!CloudAuth.getDefault().isAuthorized()) {
                LOG.info("Not logged in to cloud, skipping fetching keypair");
                return;
            }

            LOG.info("Fetching keypair from cloud");
            KeyPair keyPair = GraphStoreRestClient.fetchKeyPair();
            // A null result means the account has no key pair yet. The user is shown a link to set
            // the master password, and the fields stay null.
            if (keyPair == null) {
                LOG.info("No keypair found, master password should be initialized on the portal");
                CreateMasterPasswordPrompt.show();
                return;
            }
            refreshKeypairObjects(keyPair);

            // save refreshed keypair to preferences
            LOG.info("Storing keypair");
            // Reached only after decryption succeeded, so a wrong password leaves the stored
            // preferences unchanged.
            ObjectMapper objectMapper = new ObjectMapper();
            prefs.put(PREF_KEYPAIR, objectMapper.writeValueAsString(keyPair));
        }

        void refreshKeypairObjects(KeyPair keyPair) throws GeneralSecurityException, IOException {
            // read or prompt user for master password
            SecretKey masterKey = masterKeyStore.readMasterKeyFromStore();
            boolean userEnteredMasterPassword = false;
            // The user is prompted only when no master key is stored. The typed password is turned
            // into a key using the Base64-decoded salt, the iteration count and the length carried
            // in the key pair's derivation config.
            if (masterKey == null) {
                char[] masterPassword = askMasterPassword();
                KeyDerivation passwordKeyDerivationConfig = keyPair.getPasswordKeyDerivationConfig();
                masterKey = CryptoUtilities.createMasterKey(
                        masterPassword,
                        Base64.getDecoder().decode(passwordKeyDerivationConfig.getSalt()),
                        passwordKeyDerivationConfig.getIterations(),
                        passwordKeyDerivationConfig.getLength());

                userEnteredMasterPassword = true;
            }

            // decrypt keypair
            byte[] publicKeyBytes = Base64.getDecoder().decode(keyPair.getPublicKey());
            byte[] privateKeyBytes = Base64.getDecoder().decode(keyPair.getEncryptedPrivateKey());
            byte[] privateKeyEncryptionIV = Base64.getDecoder().decode(keyPair.getPrivateKeyEncryptionConfig().getIv());
            LOG.info("Decrypting keypair");
            // The public key is decoded straight from X.509 bytes. Only the private key needs the
            // master key and its IV.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            PrivateKey privateKey;
            try {
                privateKey = CryptoUtilities.decryptPrivateKey(privateKeyBytes, masterKey, privateKeyEncryptionIV);
            } catch (GeneralSecurityException e) {
                LOG.log(Level.WARNING, "Keypair decryption failed. Master key is invalid or wrong.", e);
                throw new GeneralSecurityException("Master password is invalid or wrong.", e);
            }
            keyPairId = keyPair.getId();
            this.publicKey = publicKey;
            this.privateKey = privateKey;

            // store the master key entered by the user and schedule its lifetime check
            if (userEnteredMasterPassword) {
                // Only a password the user has just typed is stored, and only after it has
                // decrypted the private key, so a wrong entry is never saved. The new timestamp
                // restarts the fourteen-day lifetime, and a new check is scheduled.
                masterKeyStore.storeMasterKey(masterKey);
                prefs.putLong(PREF_MASTER_KEY_LAST_UPDATE, System.currentTimeMillis());
                LOG.log(Level.INFO, "Scheduling lifetime check for Master Password in {0} seconds",
                        MASTER_KEY_UPDATE_INTERVAL / 1000);
                scheduleMasterKeyLifetimeCheck(MASTER_KEY_UPDATE_INTERVAL);
            }
            LOG.info("Keypair refreshed");
        }

        char[] askMasterPassword() throws UserCancelException {
            LOG.info("Asking user to enter the master password");
            PasswordPrompt passwordPrompt = new PasswordPrompt();
            // Any result other than OK, including closing the dialog, counts as a cancel and
            // throws.
            if (NotifyDescriptor.OK_OPTION.equals(DialogDisplayer.getDefault().notify(passwordPrompt))) {
                return passwordPrompt.getPassword();
            }
            throw new UserCancelException("Entering Master Password is aborted");
        }

        void scheduleMasterKeyLifetimeCheck(long timeRemaining) {
            // Each call creates a new single-thread executor, and it is shut down once the check
            // has run, whether or not fetchFromCloud throws.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            // Runs on the executor thread after timeRemaining ms, or immediately for 0. reset
            // clears the cached and stored state, and then fetchFromCloud fetches and decrypts the
            // key pair anew.
            executor.schedule(() -> {
                try {
                    reset();
                    fetchFromCloud();
                } catch (UserCancelException e) {
                    LOG.info("Entering Master Password is aborted");
                    NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                            "Master Password will be asked on next startup or cloud graph operation",
                            NotifyDescriptor.INFORMATION_MESSAGE);
                    message.setTitle("Master Password");
                    DialogDisplayer.getDefault().notify(message);
                } catch (GeneralSecurityException ex) {
                    NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                            ex.getMessage(),
                            NotifyDescriptor.ERROR_MESSAGE);
                    message.setTitle("Master Password");
                    DialogDisplayer.getDefault().notify(message);
                    LOG.log(Level.WARNING, "Keystore initialization failed", ex);
                } catch (Exception e) {
                    NormalException.logStackTrace(e);
                } finally {
                    executor.shutdownNow();
                }
            }, timeRemaining, TimeUnit.MILLISECONDS);
        }

        private class PasswordPrompt extends NotifyDescriptor {

            private JPasswordField passwordField;

            private PasswordPrompt() {
                // No message is passed to the superclass; the panel with the label and a 20-column
                // password field is set as the message below.
                super(null, "Master Password", OK_CANCEL_OPTION, INFORMATION_MESSAGE, null, OK_OPTION);
                JPanel panel = new JPanel();
                JLabel label = new JLabel("Please enter the Master Password ");
                passwordField = new JPasswordField(20);
                panel.add(label);
                panel.add(passwordField);
                super.setMessage(panel);
            }

            public char[] getPassword() {
                return passwordField.getPassword();
            }
        }

        private static class CreateMasterPasswordPrompt extends NotifyDescriptor {

            private CreateMasterPasswordPrompt() {
                // The empty options array gives the dialog no buttons of its own; the link handler
                // below disposes it.
                super(null, "Master Password", DEFAULT_OPTION, INFORMATION_MESSAGE, new Object[]{}, null);
                JPanel panel = new JPanel();
                JLabel infoLabel = new JLabel("Your Master Password has not been set. Please set it here:");
                JLabel linkLabel = new JLabel("<html><a href=''>Click here to set Master Password</a></html>");
                linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                panel.add(infoLabel);
                panel.add(linkLabel);
                linkLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Opens the encryption settings page from ElneroUrl through
                        // HtmlBrowser.URLDisplayer and then closes the dialog. A malformed URL
                        // raises an IOException subtype, which is logged, and the dialog stays
                        // open.
                        try {
                            URL url = new URL(ElneroUrl.getCurrent().getGotoElneroIDConfigureEncryption());
                            HtmlBrowser.URLDisplayer.getDefault().showURL(url);
                            SwingUtilities.getWindowAncestor(panel).dispose();
                        } catch (IOException ex) {
                            NormalException.logStackTrace(ex);
                        }
                    }
                });
                super.setMessage(panel);
            }

            public static void show() {
                DialogDisplayer.getDefault().notify(new CreateMasterPasswordPrompt());
            }
        }
    }
}
