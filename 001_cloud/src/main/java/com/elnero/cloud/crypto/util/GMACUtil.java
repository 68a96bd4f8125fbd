package com.elnero.cloud.crypto.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * GMAC: AES in GCM mode with the data as additional authenticated data and no plaintext, which
 * gives only the 16-byte tag.
 */
public final class GMACUtil {

    private static final int TAG_LENGTH_BITS = 128;
    private static final int IV_LENGTH = 12;

    private GMACUtil() {
    }

    public static byte[] sign(SecretKey key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        cipher.updateAAD(data);
        return cipher.doFinal();
    }

    /**
     * @param macBytes the IV (12 bytes) followed by the tag, as GraphEncryptor writes the MAC code
     * @throws GeneralSecurityException when the tag does not match the data
     */
    public static void verify(SecretKey key, byte[] macBytes, byte[] data) throws GeneralSecurityException {
        if (macBytes.length <= IV_LENGTH) {
            throw new GeneralSecurityException("MAC code is too short");
        }
        byte[] iv = Arrays.copyOfRange(macBytes, 0, IV_LENGTH);
        byte[] tag = Arrays.copyOfRange(macBytes, IV_LENGTH, macBytes.length);
        if (!MessageDigest.isEqual(tag, sign(key, iv, data))) {
            throw new GeneralSecurityException("MAC verification failed");
        }
    }
}
