/*
 * Tests graph encryption with a case key wrapped by the RSA key of TestCloudGraphKeystore. One
 * test encrypts a whole graph JSON, verifies its MAC and decrypts it, and another checks the graph
 * key against its own GMAC. Further tests round-trip file content and JSON values, run encryption
 * on two threads at once, and check that PKCS#7 padding rejects bad input. caseKeyFor builds the
 * CaseKey that GraphEncryptor must unwrap with the keystore's private key.
 */
package com.elnero.cloud.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnero.cloud.crypto.util.CryptoUtilities;
import com.elnero.cloud.crypto.util.GMACUtil;
import com.elnero.cloud.crypto.util.JsonEncryptionUtil;
import com.elnero.cloud.crypto.util.PKCS7Padding;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.GraphEncryptionConfig;
import com.elnero.cloud.data.GraphKey;
import com.elnero.cloud.data.MessageAuthenticationConfig;
import com.elnero.cloud.data.SymmetricEncryptionConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.paterva.elnero.core.GraphID;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.junit.jupiter.api.Test;

class GraphEncryptorTest {

    /**
     * The sample graph has a value under an entity's props and a non-ASCII property id in a link,
     * so both encrypted paths and UTF-8 text are exercised. Its name and the fqdn value are
     * strings that must not appear in the ciphertext.
     */
    private static final String GRAPH = "{\"name\":\"Footprint\",\"metadata\":{\"origin\":\"desktop\"},"
            + "\"entities\":[{\"id\":\"e1\",\"type\":\"elnero.Domain\",\"props\":[{\"id\":\"fqdn\",\"value\":\"secret.example\"}]}],"
            + "\"links\":[{\"id\":\"l1\",\"props\":[{\"id\":\"étiquette\",\"value\":\"resolves\"}]}]}";

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void newGraphEncryptsAndExistingGraphDecryptsAndVerifies() throws Exception {
        CaseKey caseKey = caseKeyFor(KeyGenerator.getInstance("AES").generateKey());
        GraphEncryptor encryptor = GraphEncryptor.forNewGraph(caseKey, GraphID.create());
        GraphEncryptionConfig config = GraphEncryptionConfig.createForNewGraph();

        // first is the encrypted graph JSON, and second is the MAC config written as JSON.
        Pair<String, String> encrypted = encryptor.encryptGraphJson(config, GRAPH);
        assertFalse(encrypted.first().contains("secret.example"));
        assertFalse(encrypted.first().contains("Footprint"));

        // A second encryptor built only from the graph key metadata does the reading, so
        // decryption cannot depend on state the writer kept.
        GraphEncryptor reader = GraphEncryptor.forExistingGraph(caseKey, encryptor.getGraphKeyMeta());
        MessageAuthenticationConfig mac = mapper.readValue(encrypted.second(), MessageAuthenticationConfig.class);
        reader.verifyEncryptedGraphJson(mac, encrypted.first());
        JsonNode plain = mapper.readTree(reader.decryptGraphJson(config, encrypted.first()));
        JsonNode expected = mapper.readTree(GRAPH);
        // Only these four fields of the original are compared; any other fields in the decrypted
        // JSON are not checked.
        for (String field : List.of("name", "metadata", "entities", "links")) {
            assertEquals(expected.get(field), plain.get(field), field);
        }

        char[] chars = encrypted.first().toCharArray();
        // Flips the lowest bit of the middle character, a one-character change that the MAC check
        // must reject.
        chars[chars.length / 2] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> reader.verifyEncryptedGraphJson(mac, new String(chars)));
    }

    @Test
    void attachmentsAndTheGraphKeyTagEachTakeAnIVOfTheirOwn() throws Exception {
        SecretKey caseSecret = KeyGenerator.getInstance("AES").generateKey();
        GraphEncryptor encryptor = GraphEncryptor.forNewGraph(caseKeyFor(caseSecret), GraphID.create());
        GraphEncryptionConfig config = GraphEncryptionConfig.createForNewGraph();
        GraphKey graphKeyMeta = encryptor.getGraphKeyMeta();
        Base64.Decoder base64 = Base64.getDecoder();
        // Unwraps the graph key directly with the case secret and the IV from the metadata, which
        // checks what forNewGraph stored without going through GraphEncryptor.
        SecretKey graphKey = CryptoUtilities.decryptGraphKey(base64.decode(graphKeyMeta.getEncryptedKey()), caseSecret,
                base64.decode(graphKeyMeta.getEncryptionConfig().getIv()));

        // The tag field holds a 12-byte IV followed by the GMAC tag, the layout that
        // GMACUtil.verify splits, and the MAC covers the raw bytes of the graph key.
        byte[] tag = base64.decode(graphKeyMeta.getEncryptionConfig().getTag());
        GMACUtil.verify(caseSecret, tag, graphKey.getEncoded());
        // The test requires the GMAC to use its own IV, different from the one that encrypted the
        // graph key under the same case secret.
        assertFalse(Arrays.equals(base64.decode(graphKeyMeta.getEncryptionConfig().getIv()), Arrays.copyOf(tag, 12)));

        byte[] content = "whois".getBytes(StandardCharsets.UTF_8);
        // Encrypting the same content twice must give different bytes, which shows that each call
        // takes a fresh IV rather than the config's bulk IV.
        byte[] first = encryptor.encryptFileContent(config, content);
        byte[] second = encryptor.encryptFileContent(config, content);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(content, encryptor.decryptFileContent(config, second));
        // Content encrypted under the config's bulk IV, with no IV of its own, must still decrypt,
        // so the test requires decryptFileContent to accept it alongside its own per-call output.
        byte[] savedUnderTheBulkIV = CryptoUtilities.encryptByteContent(content, graphKey,
                base64.decode(config.getBulkEncryptionConfig().getIv()));
        assertArrayEquals(content, encryptor.decryptFileContent(config, savedUnderTheBulkIV));
    }

    @Test
    void jsonValuesRoundTripAndAWrongTagFails() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        // A zero IV under a freshly generated key, used the same way for encryption and
        // decryption.
        byte[] iv = new byte[12];
        ObjectNode data = (ObjectNode) mapper.readTree(GRAPH);
        // The bulk paths reach into every element of the entities and links arrays, and .name is
        // given as the atomic path. encryptJson returns the changed JSON together with a tag that
        // decryptJson checks.
        List<String> bulk = List.of(".entities.props.value", ".links.props.value");
        List<String> atomic = List.of(".name");

        // deepCopy keeps data intact as the expected value, whatever encryptJson does to the node
        // it is given.
        Pair<ObjectNode, byte[]> encrypted = JsonEncryptionUtil.encryptJson(data.deepCopy(), key, iv, bulk, atomic);
        ObjectNode decrypted = JsonEncryptionUtil.decryptJson(encrypted.first().deepCopy(), bulk, atomic, key, iv, encrypted.second());
        assertEquals(data, decrypted);

        byte[] wrongTag = encrypted.second().clone();
        // A single flipped bit in the tag must make decryptJson throw instead of returning values.
        wrongTag[0] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> JsonEncryptionUtil.decryptJson(encrypted.first().deepCopy(), bulk, atomic, key, iv, wrongTag));
    }

    @Test
    void graphsEncryptedAtOnceOnTwoThreadsKeepTheirValues() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        List<String> bulk = List.of(".entities.props.value");
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (int thread = 0; thread < 2; thread++) {
                // The two threads work on 50 and 100 values, so graphs of different sizes run at
                // once and any state mixed between them would show up as wrong values.
                int values = 50 + thread * 50;
                runs.add(threads.submit(() -> {
                    ObjectNode graph = mapper.createObjectNode();
                    ArrayNode props = graph.putArray("entities").addObject().putArray("props");
                    for (int i = 0; i < values; i++) {
                        props.addObject().put("value", "value " + i);
                    }
                    // Each thread makes 200 runs with a fresh IV each time, which gives the
                    // concurrent calls many chances to overlap.
                    for (int run = 0; run < 200; run++) {
                        byte[] iv = CryptoUtilities.generateIV();
                        Pair<ObjectNode, byte[]> encrypted = JsonEncryptionUtil.encryptJson(graph.deepCopy(), key, iv, bulk, List.of());
                        assertEquals(graph, JsonEncryptionUtil.decryptJson(encrypted.first(), bulk, List.of(), key, iv, encrypted.second()));
                    }
                    return null;
                }));
            }
            for (Future<?> run : runs) {
                // get rethrows a failed assertion from a thread wrapped in ExecutionException, so
                // the test fails.
                run.get();
            }
        } finally {
            // Runs in finally, so the pool is stopped even when a run fails.
            threads.shutdownNow();
        }
    }

    @Test
    void corruptPaddingIsRefused() {
        // With 4 as the block size, 3 bytes gain one pad byte and an empty array gains a full
        // block of 4, and remove returns each to its original length.
        assertEquals(3, PKCS7Padding.remove(PKCS7Padding.add(new byte[]{1, 2, 3}, 4)).length);
        assertEquals(0, PKCS7Padding.remove(PKCS7Padding.add(new byte[0], 4)).length);
        // {1,2,3,2} claims two pad bytes but the byte before the last one is 3. The next array,
        // {4,4,4}, claims more pad bytes than it holds. Both must throw.
        assertThrows(IllegalArgumentException.class, () -> PKCS7Padding.remove(new byte[]{1, 2, 3, 2}));
        assertThrows(IllegalArgumentException.class, () -> PKCS7Padding.remove(new byte[]{4, 4, 4}));
    }

    /**
     * Wraps a raw AES key the way CryptoUtilities.decryptCaseKey unwraps it: RSA-OAEP with SHA-256
     * for both the digest and MGF1, under the test keystore's public key, then Base64-encoded.
     */
    private static CaseKey caseKeyFor(SecretKey caseKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, TestCloudGraphKeystore.KEY_PAIR.getPublic(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        String encryptedKey = Base64.getEncoder().encodeToString(cipher.doFinal(caseKey.getEncoded()));
        // KEY_PAIR_ID links this CaseKey to TestCloudGraphKeystore's key pair. The two random
        // UUIDs and the trailing nulls are fields that the assertions here never look at.
        return new CaseKey(UUID.randomUUID(), UUID.randomUUID(), TestCloudGraphKeystore.KEY_PAIR_ID,
                new SymmetricEncryptionConfig("RSA_OAEP_SHA256"), encryptedKey, null, null);
    }
}
