package com.elnero.cloud.crypto.util;

import java.util.Arrays;

/** Implements the PKCS#7 padding scheme. */
public final class PKCS7Padding {
  private PKCS7Padding() {}

  /**
   * Adds PKCS#7 padding to the given bytes.
   *
   * @param bytes the bytes to add padding to.
   * @param blockSize the block size.
   * @return the padded bytes.
   */
  public static byte[] add(byte[] bytes, int blockSize) {
    final byte[] padding = createPadding(bytes, blockSize);
    final byte[] paddedBytes = new byte[bytes.length + padding.length];

    System.arraycopy(bytes, 0, paddedBytes, 0, bytes.length);
    System.arraycopy(padding, 0, paddedBytes, bytes.length, padding.length);

    return paddedBytes;
  }

  /**
   * Removes PKCS#7 padding from the given bytes.
   *
   * @param bytes the bytes to remove padding from.
   * @return the bytes without padding.
   */
  public static byte[] remove(byte[] bytes) {
    final int paddingLength = calculatePaddingLength(bytes);

    return Arrays.copyOfRange(bytes, 0, bytes.length - paddingLength);
  }

  private static byte[] createPadding(byte[] bytes, int blockSize) {
    // Each padding byte holds the padding length, so the block size must fit in one unsigned byte.
    if (blockSize < 1 || blockSize > 255) {
      throw new IllegalArgumentException("Block size must be between 0 and 256 bytes (exclusive)");
    }

    // This always adds between 1 and blockSize bytes. With blockSize 4, 5 bytes get 3 bytes of
    // value 3; 8 bytes get 4 bytes of value 4.
    int paddingLength = blockSize - bytes.length % blockSize;
    byte paddingByte = (byte) paddingLength;
    final byte[] padding = new byte[paddingLength];

    Arrays.fill(padding, paddingByte);

    return padding;
  }

  private static int calculatePaddingLength(byte[] bytes) {
    if (bytes.length == 0) {
      throw new IllegalArgumentException("Bytes must not be empty");
    }

    byte paddingByte = bytes[bytes.length - 1];
    // The mask reads the byte as unsigned, 0 to 255.
    int paddingLength = paddingByte & 0xFF;
    int paddingStartIndex = bytes.length - paddingLength;

    // Padding is 1 to blockSize bytes and may cover the whole array, as add gives for empty data.
    if (paddingLength == 0 || paddingLength > bytes.length) {
      throw new IllegalArgumentException("Padding is corrupted");
    }

    for (int i = paddingStartIndex; i < bytes.length; i++) {
      if (bytes[i] != paddingByte) {
        throw new IllegalArgumentException("Padding is corrupted");
      }
    }

    return paddingLength;
  }
}
