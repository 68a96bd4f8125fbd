package com.elnero.cloud.crypto.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.elnero.cloud.crypto.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts JSON content such that only a selected set of fields is encrypted, using AES in GCM
 * mode.
 *
 * <p>The fields which will be encrypted are specified in <code>bulkKeyPath</code> and <code>atomicKeyPath</code> arguments present
 * in <code>encryptJson</code> and <code>decryptJson</code> functions.
 *
 * <p>All the fields except the ones in <code>bulkKeyPath</code> and <code>atomicKeyPath</code> arguments are left unchanged.
 */
public final class JsonEncryptionUtil {

  private JsonEncryptionUtil() {}

  /**
   * This function finds the ObjectNode belonging to each key path present in the keyPaths list of strings and
   * performs a user defined function on each of those key paths.
   */
  private static void handleValues(
      ObjectNode data, List<String> segments, BiConsumer<ObjectNode, String> handler) {

    // Segments are relative to data: with [a, b], every object under a, or each object in array a,
    // gets handler(obj, "b"). Arrays are crossed at any depth; their elements must be objects, or
    // the cast fails.
    String key = segments.get(segments.size() - 1);

    // The last segment is handed over whether or not the key exists; only a missing intermediate
    // segment ends the walk.
    if (segments.size() == 1) {
      handler.accept(data, key);
      return;
    }

    JsonNode head = data.get(segments.get(0));

    if (head == null) {
      // If key doesn't exist we don't need to do anything
      return;
    }

    if (segments.size() == 2) {
      if (head.isArray()) {
        for (JsonNode node : head) {
          handler.accept((ObjectNode) node, key);
        }
      } else if (head.isObject()) {
        handler.accept((ObjectNode) head, key);
      } else {
        // A scalar in the middle of a path raises an Error, which catch (Exception) blocks do not
        // intercept.
        throw new Error("Invalid Node type " + head.getNodeType());
      }
      return;
    }

    List<String> segmentsTail = segments.subList(1, segments.size());

    if (head.isArray()) {
      for (JsonNode node : head) {
        handleValues((ObjectNode) node, segmentsTail, handler);
      }
    } else if (head.isObject()) {
      handleValues((ObjectNode) head, segmentsTail, handler);
    } else {
      throw new Error("Invalid Node type " + head.getNodeType());
    }
  }

  /**
   * Parses the bytes into the text nodes to be re-inserted into the ObjectNode data.
   */
  private static void setValueFromBuffer(
      ObjectNode data,
      List<String> keyPaths,
      byte[] buffer,
      List<Integer> offsets,
      Function<byte[], JsonNode> byteToJsonNodeEncoder) {

    // Index of the next value's start offset, read and advanced by the handler; each call starts at
    // offsets[0]. Offsets are consumed in the order createValueBuffer recorded them, so keyPaths and
    // the JSON shape must match between the two traversals.
    final int[] offsetsIdx = {0};

    BiConsumer<ObjectNode, String> setJsonNodeFromBuffer =
            (node, key) -> {
              // Value i is bytes [offsets[i], offsets[i+1]); for example, offsets [0, 8, 20] give
              // slices 0-8 and 8-20.
              int fromOffset = offsets.get(offsetsIdx[0]);
              int toOffset = offsets.get(offsetsIdx[0] + 1);
              offsetsIdx[0]++;
              byte[] valueBuffer = Arrays.copyOfRange(buffer, fromOffset, toOffset);
              node.replace(key, byteToJsonNodeEncoder.apply(valueBuffer));
            };

    for (String path : keyPaths) {
      // A path needs at least two dot-separated segments: "x.a.b" becomes [a, b], and the first
      // segment names the root.
      List<String> segments = Arrays.asList(path.split("\\."));
      // Ignore the first segment as the path is the path from the root of the ObjectNode
      segments = segments.subList(1, segments.size());
      handleValues(data, segments, setJsonNodeFromBuffer);
    }
  }

  /**
   * Creates a buffer from all the encryptable strings.
   * Returns the buffer and the offsets which were recorded along the places where the bytes were written.
   */
  private static Pair<ByteArrayOutputStream, List<Integer>> createValueBuffer(
      ObjectNode data,
      List<String> keyPaths,
      CheckedFunction<JsonNode, byte[]> valueToByteEncoder) {

    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final List<Integer> offsets = new ArrayList<>();
    // Start offset of the first value. Each handler call appends an end offset, so there is always
    // one more offset than values.
    offsets.add(0);

    BiConsumer<ObjectNode, String> addJsonNodeToBuffer =
            (node, key) -> {
              final JsonNode value = node.get(key);

              try {
                byte[] bytes = valueToByteEncoder.apply(value);
                buffer.write(bytes);
              } catch (Exception e) {
                // BiConsumer cannot throw checked exceptions, so encoder failures leave as a
                // RuntimeException wrapping the cause.
                throw new RuntimeException(e);
              }

              offsets.add(buffer.size());
            };

    for (String path : keyPaths) {
      List<String> segments = Arrays.asList(path.split("\\."));
      // Ignore the first segment as the path is the path from the root of the ObjectNode
      segments = segments.subList(1, segments.size());
      handleValues(data, segments, addJsonNodeToBuffer);
    }

    return new Pair<>(buffer, offsets);
  }

  private static byte[] atomicEncryptingJsonEncoder(
      SecretKey secretKey,
      JsonNode node,
      CheckedFunction<JsonNode, byte[]> valueToByteEncoder)
      throws Exception {
    // A fresh 12-byte IV per value makes each atomic value independent. The output layout is IV
    // (12) + ciphertext + 16-byte tag, which atomicDecryptingJsonEncoder splits at byte 12.
    byte[] ivBytes = new byte[12];
    new SecureRandom().nextBytes(ivBytes);

    Cipher atomicCipher = Cipher.getInstance("AES/GCM/NoPadding");

    atomicCipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, ivBytes));
    byte[] atomicBytes = atomicCipher.doFinal(valueToByteEncoder.apply(node));

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(ivBytes.length + atomicBytes.length);
    byteStream.write(ivBytes);
    byteStream.write(atomicBytes);

    return byteStream.toByteArray();
  }

  /**
   * Encrypts the JSON based on the key paths provided by <code>bulkKeyPaths</code> and <code>atomicKeyPaths</code>.
   *
   * <p>All the key paths provided are encrypted using the secretKey passed in the arguments to this function. The encryption
   * algorithm used in this case is AES using GCM mode.
   *
   * <p>The values at `atomicKeyPaths` are each encrypted on their own with a random IV prepended. The values at
   * `bulkKeyPaths` are encrypted together as one buffer with the given IV, producing a single authentication tag.
   *
   * @param data the JSON object to encrypt
   * @param secretKey the key used for encryption
   * @param ivBytes the IV used for the bulk encryption
   * @param bulkKeyPaths the paths of the values encrypted together
   * @param atomicKeyPaths the paths of the values encrypted one by one
   * @return tuple containing the resulting encrypted JSON as well as the authentication tag that is used for integrity verification.
   * @throws GeneralSecurityException if encryption fails
   */
  public static Pair<ObjectNode, byte[]> encryptJson(
      ObjectNode data,
      SecretKey secretKey,
      byte[] ivBytes,
      List<String> bulkKeyPaths,
      List<String> atomicKeyPaths)
      throws GeneralSecurityException {
    // Checked only when assertions are enabled.
    assert Collections.disjoint(bulkKeyPaths, atomicKeyPaths);

    ObjectMapper mapper = new ObjectMapper();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

    // A 128-bit tag means doFinal returns the plaintext length plus 16 bytes.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, ivBytes));

    // Encrypt each of the atomic keys
    if (!atomicKeyPaths.isEmpty()) {
      // Atomic values are replaced with Base64 text before the bulk buffer is built; decryptJson
      // also handles atomic paths first.
      Pair<ByteArrayOutputStream, List<Integer>> atomicBufferAndOffsets = createValueBuffer(
          data, atomicKeyPaths, node -> {
            // The serialized JSON is padded to a multiple of 4 before encryption; decryption
            // strips it with PKCS7Padding.remove after decrypting.
            return atomicEncryptingJsonEncoder(secretKey, node, n -> PKCS7Padding.add(mapper.writeValueAsBytes(n), 4));
          }
      );

      ByteArrayOutputStream atomicBuffer = atomicBufferAndOffsets.first();
      List<Integer> atomicOffsets = atomicBufferAndOffsets.second();

      // Now we reinsert the encrypted values into the JSON
      setValueFromBuffer(
          data,
          atomicKeyPaths,
          atomicBuffer.toByteArray(),
          atomicOffsets,
          bytes -> new TextNode(Base64.getEncoder().encodeToString(bytes)));
    }

    // Encrypt all the bulk values as well here
    Pair<ByteArrayOutputStream, List<Integer>> bufferAndOffsets = createValueBuffer(
        data, bulkKeyPaths, node -> PKCS7Padding.add(mapper.writeValueAsBytes(node), 4)
    );

    ByteArrayOutputStream buffer = bufferAndOffsets.first();
    List<Integer> offsets = bufferAndOffsets.second();

    // GCM keeps ciphertext length equal to plaintext length, so offsets recorded on the plaintext
    // also slice the ciphertext. An empty bulk list encrypts zero bytes and yields only the tag.
    byte[] encryptedBuffer = cipher.doFinal(buffer.toByteArray());

    // The tag is split off and returned separately; only the ciphertext is written back into the
    // JSON.
    int tagIdx = encryptedBuffer.length - 16;

    byte[] encryptedBytes = Arrays.copyOfRange(encryptedBuffer, 0, tagIdx);
    byte[] tag = Arrays.copyOfRange(encryptedBuffer, tagIdx, encryptedBuffer.length);

    setValueFromBuffer(
        data,
        bulkKeyPaths,
        encryptedBytes,
        offsets,
        bytes -> new TextNode(Base64.getEncoder().encodeToString(bytes)));

    return new Pair<>(data, tag);
  }

  private static byte[] atomicDecryptingJsonEncoder(
      SecretKey secretKey, JsonNode node) throws Exception {
    // Expects Base64 of IV (12 bytes) + ciphertext + tag, as atomicEncryptingJsonEncoder produces,
    // and returns the still-padded JSON bytes.
    byte[] encryptedBytes = Base64.getDecoder().decode(node.textValue());
    byte[] ivBytes = Arrays.copyOfRange(encryptedBytes, 0, 12);
    byte[] encryptedValue = Arrays.copyOfRange(encryptedBytes, 12, encryptedBytes.length);

    Cipher atomicCipher = Cipher.getInstance("AES/GCM/NoPadding");
    atomicCipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, ivBytes));
    return atomicCipher.doFinal(encryptedValue);
  }

  /**
   * Decrypts the JSON based on `bulkKeyPaths`, `atomicKeyPaths` using the secretKey passed in the
   * arguments.
   *
   * @param data the JSON object which needs to be decrypted
   * @param bulkKeyPaths the paths of the values encrypted together
   * @param atomicKeyPaths the paths of the values encrypted one by one
   * @param secretKey the key used for decryption
   * @param ivBytes the IV used for the bulk encryption
   * @param tag the authentication tag of the bulk encryption
   * @return returns the decrypted JSON
   * @throws IOException if writing the tag fails
   * @throws GeneralSecurityException if decryption or verification fails
   */
  public static ObjectNode decryptJson(
      ObjectNode data,
      List<String> bulkKeyPaths,
      List<String> atomicKeyPaths,
      SecretKey secretKey,
      byte[] ivBytes,
      byte[] tag)
      throws IOException, GeneralSecurityException {
    ObjectMapper mapper = new ObjectMapper();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

    // The key and IV must equal those given to encryptJson, and bulkKeyPaths must keep the same
    // order, because the bulk values are decrypted as one concatenated stream.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, ivBytes));

    // First we decrypt the atomic JSON nodes one by one.
    if (!atomicKeyPaths.isEmpty()) {
      Pair<ByteArrayOutputStream, List<Integer>> atomicBufferAndOffsets = createValueBuffer(
          data, atomicKeyPaths, node -> {
            // Wrapped here and again by createValueBuffer, so a failed tag check surfaces as a
            // RuntimeException two levels above the cause.
            try {
              return atomicDecryptingJsonEncoder(secretKey, node);
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          });

      ByteArrayOutputStream atomicBuffer = atomicBufferAndOffsets.first();
      List<Integer> atomicOffsets = atomicBufferAndOffsets.second();

      setValueFromBuffer(
          data,
          atomicKeyPaths,
          atomicBuffer.toByteArray(),
          atomicOffsets,
          bytes -> {
            try {
              // Strips the padding added before encryption, then parses the remaining bytes back
              // into a JSON node.
              return mapper.readTree(PKCS7Padding.remove(bytes));
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          }
      );
    }

    // Decrypt the bulk fields now
    Pair<ByteArrayOutputStream, List<Integer>> bufferAndOffsets =
        createValueBuffer(
            data,
            bulkKeyPaths,
            bytes -> Base64.getDecoder().decode(bytes.textValue()));

    ByteArrayOutputStream buffer = bufferAndOffsets.first();
    List<Integer> offsets = bufferAndOffsets.second();

    // GCM decryption expects the tag after the ciphertext, so it is appended after the offsets
    // were taken; the offsets still cover ciphertext only. write(byte[]) declares IOException,
    // which explains the throws clause.
    buffer.write(tag);

    // Throws if any bulk value, their order, the IV or the tag differs. In that case no bulk value
    // is written back, but the atomic values in data have already been replaced.
    byte[] decryptedBytes = cipher.doFinal(buffer.toByteArray());

    setValueFromBuffer(
        data,
        bulkKeyPaths,
        decryptedBytes,
        offsets,
        bytes -> {
          try {
            return mapper.readTree(PKCS7Padding.remove(bytes));
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        });

    return data;
  }

  /**
   * Concat all the byte arrays sequentially from first to last and return a new byte array.
   *
   * @param arrays the variable arguments which represents the byte arrays which need to be
   *     concatenated
   * @return a byte array of all input arrays concatenated from start to end in one array
   */
  public static byte[] concatArrays(byte[]... arrays) {
    // Example: [1, 2] and [3] give [1, 2, 3]. A null array argument throws NullPointerException
    // here.
    int totalLength = Arrays.stream(arrays).mapToInt(array -> array.length).sum();
    byte[] result = new byte[totalLength];
    int currentPos = 0;
    for (byte[] array : arrays) {
      System.arraycopy(array, 0, result, currentPos, array.length);
      currentPos += array.length;
    }

    return result;
  }
}
