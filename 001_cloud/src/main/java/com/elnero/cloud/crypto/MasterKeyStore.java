/*
 * Keeps one secret master key in a PKCS#12 keystore file in the user directory, with the keystore
 * password kept in this module's preferences. Callers get the implementation through the global
 * Lookup, where the nested default class is registered as the service provider. Storing creates
 * the password and the keystore on first use and rewrites the whole file on each call; reading
 * returns null when the password or the file is absent. The password and the file must stay in
 * step, because a file whose password is lost cannot be opened, so both paths discard such a file.
 */
package com.elnero.cloud.crypto;

import com.elnero.cloud.crypto.util.CryptoUtilities;
import com.paterva.elnero.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;

import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

public interface MasterKeyStore {
    /**
     * Lookup returns null when no implementation is registered, so callers get null rather than an
     * exception.
     */
    static MasterKeyStore getDefault() {
        return Lookup.getDefault().lookup(MasterKeyStore.class);
    }

    void reset();

    void storeMasterKey(SecretKey masterKey) throws GeneralSecurityException, IOException;

    SecretKey readMasterKeyFromStore() throws GeneralSecurityException, IOException;

    @ServiceProvider(service = MasterKeyStore.class)
    final class DefaultMasterKeyStore implements MasterKeyStore {

        private static final Logger LOG = Logger.getLogger(DefaultMasterKeyStore.class.getName());
        private static final String KEYSTORE_FILE = "GraphKeystore.pkcs12";
        private static final String KEYSTORE_TYPE = "pkcs12";
        private static final String ALIAS_MASTER_KEY = "master-key";

        private static final String PREF_KEYSTORE_PASS = "MasterKeyStore.KeystorePass";

        /**
         * Holds only the keystore password, under PREF_KEYSTORE_PASS.
         */
        private final Preferences prefs = NbPreferences.forModule(DefaultMasterKeyStore.class);

        @Override
        public void reset() {
            prefs.remove(PREF_KEYSTORE_PASS);
            File file = getKeystoreFile();
            // getKeystoreFile returns null when the user directory cannot be found, hence the null
            // check.
            if(file != null && file.exists()) {
                file.delete();
            }
        }

        @Override
        public void storeMasterKey(SecretKey masterKey) throws GeneralSecurityException, IOException {
            File keystoreFile = getKeystoreFile();

            String pkcsPassword = prefs.get(PREF_KEYSTORE_PASS, null);
            // Without a stored password the old file cannot be opened, so it is deleted and a new
            // password is generated and saved before the keystore is built.
            if (pkcsPassword == null) {
                if(keystoreFile.exists()) {
                    LOG.warning("Keystore file exists but password is missing. Re-creating the keystore");
                    keystoreFile.delete();
                }
                pkcsPassword = generateKeystorePass();
                prefs.put(PREF_KEYSTORE_PASS, pkcsPassword);
            }

            KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
            char[] pass = pkcsPassword.toCharArray();

            if (!keystoreFile.exists()) {
                LOG.info("Creating keystore");
                // Loading from a null stream starts an empty keystore that only exists in memory
                // until store writes it below.
                keystore.load(null, pass);
            } else {
                LOG.info("Loading keystore");
                try (FileInputStream in = new FileInputStream(keystoreFile)) {
                    keystore.load(in, pass);
                }
            }

            KeyStore.SecretKeyEntry secretKey = new KeyStore.SecretKeyEntry(masterKey);
            // The entry is protected by the same password as the keystore itself, so reading needs
            // only the one preference.
            KeyStore.ProtectionParameter passwordParam = new KeyStore.PasswordProtection(pass);

            // setEntry replaces any earlier entry under this alias, so the store holds at most one
            // master key.
            keystore.setEntry(ALIAS_MASTER_KEY, secretKey, passwordParam);
            LOG.info("Storing master key in keystore");
            try (FileOutputStream out = new FileOutputStream(keystoreFile)) {
                keystore.store(out, pass);
            }
        }

        @Override
        public SecretKey readMasterKeyFromStore() throws GeneralSecurityException, IOException {
            File keystoreFile = getKeystoreFile();

            String pkcsPassword = prefs.get(PREF_KEYSTORE_PASS, null);
            // Null means no master key is stored; the caller is expected to create and store one.
            if (pkcsPassword == null) {
                if(keystoreFile.exists()) {
                    LOG.warning("Keystore file exists but password is missing. Removing keystore file");
                    // reset also deletes the file, so the next storeMasterKey starts from an empty
                    // keystore.
                    reset();
                }
                return null;
            }

            if(!keystoreFile.exists()) {
                return null;
            }

            KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
            char[] pass = pkcsPassword.toCharArray();

            LOG.info("Loading keystore");
            try (FileInputStream in = new FileInputStream(keystoreFile)) {
                keystore.load(in, pass);
            }

            LOG.info("Reading master key from keystore");
            // getKey returns null if no entry exists under the alias, for example in a keystore
            // created without storing a key.
            return (SecretKey) keystore.getKey(ALIAS_MASTER_KEY, pass);
        }

        private String generateKeystorePass() {
            // If generateBytes(32) yields 32 bytes, Base64 turns them into 44 characters, the last
            // being one padding sign.
            return Base64.getEncoder().encodeToString(CryptoUtilities.generateBytes(32));
        }

        /**
         * Returns null, after logging, when FileUtilities cannot give a user directory.
         */
        private File getKeystoreFile() {
            boolean machineLicense = false;
            File userDir = FileUtilities.getUserDir(machineLicense);
            File keystoreFile = null;
            if (userDir == null) {
                LOG.severe("Unable to determine license directory location");
            } else {
                keystoreFile = new File(userDir, KEYSTORE_FILE);
            }
            return keystoreFile;
        }
    }
}
