/*
 * A keystore for the tests, registered at position 1 so that lookups find it before the default
 * keystore. It holds one RSA key pair and a random ID, both made once when the class loads. It
 * needs no setup, and its reset does nothing.
 */
package com.elnero.cloud.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;
import org.openide.util.lookup.ServiceProvider;

/**
 * A keystore holding an RSA key pair made for the tests; it comes before the default one.
 */
@ServiceProvider(service = CloudGraphKeystore.class, position = 1)
public class TestCloudGraphKeystore implements CloudGraphKeystore {

    /**
     * Random on each run. GraphEncryptorTest puts this ID into its CaseKeys so that they refer to
     * this key pair.
     */
    public static final UUID KEY_PAIR_ID = UUID.randomUUID();
    public static final KeyPair KEY_PAIR;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // At 2048 bits, RSA-OAEP with SHA-256 can wrap up to 190 bytes, which is enough for a
            // 32-byte AES key.
            generator.initialize(2048);
            KEY_PAIR = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            // A missing RSA generator makes class loading fail, so every test that uses KEY_PAIR
            // fails with it.
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public UUID getKeyPairID() {
        return KEY_PAIR_ID;
    }

    @Override
    public PublicKey getPublicKey() {
        return KEY_PAIR.getPublic();
    }

    @Override
    public PrivateKey getPrivateKey() {
        return KEY_PAIR.getPrivate();
    }
}
