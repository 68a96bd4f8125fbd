/*
 * Static AES-GCM, RSA-OAEP and PBKDF2 helpers that unwrap the chain of keys of an encrypted case
 * and encrypt or decrypt byte content. createMasterKey derives a key from the master password, and
 * that key decrypts the PKCS#8 RSA private key. decryptCaseKey unwraps the case key with the
 * private key, and encryptGraphKey and decryptGraphKey handle the graph key under the case key.
 * Every symmetric step goes through aesGcm, so each uses a 128-bit tag with whatever IV the caller
 * passes, and generateIV supplies fresh 12-byte IVs. The only state shared between calls is one
 * SecureRandom.
 */
package com.elnero.cloud.crypto.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key handling of encrypted cases: the master key derived from the master password opens the
 * user's RSA private key, the private key opens the case key, and the case key opens the graph key.
 */
public final class CryptoUtilities {

    private static final String AES = "AES";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * A 16-byte tag, which aesGcm appends when it encrypts and checks when it decrypts, so a
     * ciphertext is always 16 bytes longer than its plaintext.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final int IV_LENGTH = 12;
    private static final int AES_KEY_BITS = 256;
    /**
     * One generator shared by all callers for IVs, random bytes and AES keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtilities() {
    }

    public static byte[] generateBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] generateIV() {
        return generateBytes(IV_LENGTH);
    }

    public static SecretKey generateAESKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(AES);
        // Keys are always 256 bits, whatever the provider's default size is.
        generator.init(AES_KEY_BITS, RANDOM);
        return generator.generateKey();
    }

    public static SecretKey createMasterKey(char[] masterPassword, byte[] salt, int iterations, int lengthBits)
            throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The key length is the caller's lengthBits, so 256 gives a 32-byte master key. The
        // derived bytes are rewrapped with algorithm AES so the result can be passed to aesGcm.
        byte[] keyBytes = factory.generateSecret(new PBEKeySpec(masterPassword, salt, iterations, lengthBits)).getEncoded();
        return new SecretKeySpec(keyBytes, AES);
    }

    public static PrivateKey decryptPrivateKey(byte[] encryptedPrivateKey, SecretKey masterKey, byte[] iv)
            throws GeneralSecurityException {
        // GCM throws AEADBadTagException, a GeneralSecurityException, when the master key or the
        // IV is wrong, so the PKCS#8 parsing below only ever sees authenticated bytes.
        byte[] pkcs8 = aesGcm(Cipher.DECRYPT_MODE, encryptedPrivateKey, masterKey, iv);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    public static SecretKey decryptCaseKey(byte[] encryptedCaseKey, PrivateKey privateKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_OAEP);
        // The OAEP parameters are spelled out so that SHA-256 is used for both the digest and
        // MGF1. For this transformation name the default MGF1 digest of the provider can differ.
        // GraphEncryptorTest.caseKeyFor encrypts with the same spec.
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return new SecretKeySpec(cipher.doFinal(encryptedCaseKey), AES);
    }

    public static byte[] encryptGraphKey(SecretKey graphKey, SecretKey caseKey, byte[] iv) throws GeneralSecurityException {
        return aesGcm(Cipher.ENCRYPT_MODE, graphKey.getEncoded(), caseKey, iv);
    }

    public static SecretKey decryptGraphKey(byte[] encryptedGraphKey, SecretKey caseKey, byte[] iv)
            throws GeneralSecurityException {
        return new SecretKeySpec(aesGcm(Cipher.DECRYPT_MODE, encryptedGraphKey, caseKey, iv), AES);
    }

    /**
     * @return the ciphertext with the tag appended
     */
    public static byte[] encryptByteContent(byte[] content, SecretKey key, byte[] iv) throws GeneralSecurityException {
        return aesGcm(Cipher.ENCRYPT_MODE, content, key, iv);
    }

    public static byte[] decryptByteContent(byte[] encryptedContent, SecretKey key, byte[] iv) throws GeneralSecurityException {
        return aesGcm(Cipher.DECRYPT_MODE, encryptedContent, key, iv);
    }

    /**
     * A new Cipher is made on each call, so no cipher state carries over between calls or threads.
     */
    private static byte[] aesGcm(int mode, byte[] input, SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_GCM);
        cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        return cipher.doFinal(input);
    }
}
