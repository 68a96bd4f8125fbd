package com.elnero.cloud.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elnero.cloud.crypto.util.CryptoUtilities;
import com.elnero.cloud.crypto.util.GMACUtil;
import com.elnero.cloud.crypto.util.JsonEncryptionUtil;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.GraphEncryptionConfig;
import com.elnero.cloud.data.GraphKey;
import com.elnero.cloud.data.MessageAuthenticationConfig;
import com.elnero.cloud.data.SymmetricEncryptionConfig;
import com.paterva.elnero.core.GraphID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * This class is responsible for encrypting/decrypting graphs
 */
public class GraphEncryptor {
    private static final Logger LOG = Logger.getLogger(GraphEncryptor.class.getName());
    private static final int IV_LENGTH = 12;

    private CaseKey caseKeyMeta; // Meta info about the case key
    private GraphKey graphKeyMeta; // Meta info about the graph key such as the graph ID and the encryption config
    private SecretKey caseKey; // The actual shared case key
    private SecretKey graphKey; // The actual shared graph key

    private GraphEncryptor() {

    }

    /**
     * Returns an instance of GraphEncryptor for the given graph. This will use the existing graph key on the graph
     *
     * @param caseKeyMeta  metadata information about the case key
     * @param graphKeyMeta metadata information about the graph key
     * @return an instance of GraphEncryptor that can be used to perform encryption/decryption
     * @throws GeneralSecurityException thrown when there is an issue in setting up the encryptor
     * @throws IOException              thrown when there is an issue in setting up the encryptor
     */
    public static GraphEncryptor forExistingGraph(CaseKey caseKeyMeta, GraphKey graphKeyMeta)
            throws GeneralSecurityException, IOException {
        SecretKey caseKey = extractCaseKey(caseKeyMeta);
        // Decrypt graph key using case key
        SecretKey graphKey = CryptoUtilities.decryptGraphKey(Base64.getDecoder().decode(graphKeyMeta.getEncryptedKey()),
                caseKey, Base64.getDecoder().decode(graphKeyMeta.getEncryptionConfig().getIv()));

        GraphEncryptor graphEncryptor = new GraphEncryptor();
        graphEncryptor.caseKeyMeta = caseKeyMeta;
        graphEncryptor.graphKeyMeta = graphKeyMeta;
        graphEncryptor.caseKey = caseKey;
        graphEncryptor.graphKey = graphKey;

        return graphEncryptor;
    }

    /**
     * Returns an instance of GraphEncryptor for a newly created graph. This will generate a new graph key for the graph
     *
     * @param caseKeyMeta metadata information about the case key
     * @param graphID     ID of the graph for which encryptor is required
     * @return an instance of GraphEncryptor that can be used to perform encryption/decryption
     * @throws GeneralSecurityException thrown when there is an issue in setting up the encryptor
     * @throws IOException              thrown when there is an issue in setting up the encryptor
     */
    public static GraphEncryptor forNewGraph(CaseKey caseKeyMeta, GraphID graphID)
            throws GeneralSecurityException, IOException {
        SecretKey caseKey = extractCaseKey(caseKeyMeta);
        // Generate new graph key for the new graph
        SecretKey graphKey = CryptoUtilities.generateAESKey();

        byte[] graphKeyIV = CryptoUtilities.generateIV();
        byte[] encryptedGraphKey = CryptoUtilities.encryptGraphKey(graphKey, caseKey, graphKeyIV);
        // The tag is a MAC code under its own IV, the IV followed by the tag, as signEncryptedGraphJson writes it
        byte[] tagIV = CryptoUtilities.generateIV();
        byte[] tag = JsonEncryptionUtil.concatArrays(tagIV, GMACUtil.sign(caseKey, tagIV, graphKey.getEncoded()));

        GraphKey graphKeyMeta = new GraphKey(graphID.toString(), caseKeyMeta.getId(),
                new SymmetricEncryptionConfig(Base64.getEncoder().encodeToString(graphKeyIV),
                        Base64.getEncoder().encodeToString(tag), "AES256_GCM"),
                Base64.getEncoder().encodeToString(encryptedGraphKey));

        GraphEncryptor graphEncryptor = new GraphEncryptor();
        graphEncryptor.caseKeyMeta = caseKeyMeta;
        graphEncryptor.graphKeyMeta = graphKeyMeta;
        graphEncryptor.caseKey = caseKey;
        graphEncryptor.graphKey = graphKey;

        return graphEncryptor;
    }

    /**
     * Used to extract the case key from the meta information. The private key from the default
     * CloudGraphKeystore is used to decrypt the case key
     *
     * @param caseKeyMeta metadata information about the case key
     * @return an instance of SecretKey representing the case key
     * @throws GeneralSecurityException thrown when there is an error in decrypting the case key
     * @throws IOException              thrown when there is an error in decrypting the case key
     */
    private static SecretKey extractCaseKey(CaseKey caseKeyMeta) throws GeneralSecurityException, IOException {
        // Get user's private key to unlock case key
        CloudGraphKeystore keystore = CloudGraphKeystore.getDefault();

        // Decrypting using the user's private key
        PrivateKey privateKey = keystore.getPrivateKey();
        return CryptoUtilities.decryptCaseKey(Base64.getDecoder().decode(caseKeyMeta.getEncryptedKey()), privateKey);
    }

    public GraphKey getGraphKeyMeta() {
        return graphKeyMeta;
    }

    /**
     * Encrypts a Elnero graph stored in JSON format. The <code>encryptionConfig</code> param specfies
     * the key paths to be encrypted. Both bulk encryption and atomic encryption is supported.
     * <p>
     * The bulk encryption tag is written into the config, and the config is embedded in the encrypted graph
     * under the "encryption" key.
     * <p>
     * The result is returned as a Pair of JSON strings. The first contains the encrypted JSON graph.
     * <p>
     * The second contains the message authentication config (GMAC) of the encrypted graph.
     *
     * @param encryptionConfig is the config object specifying which keys to encrypt
     * @param plainGraphJson   is the Elnero graph in a JSON format
     * @return a Pair of JSON strings representing the encrypted graph and the message authentication config
     * @throws IOException              thrown when there is an issue while parsing the graph JSON
     * @throws GeneralSecurityException thrown when there is an encryption issue
     */
    public Pair<String, String> encryptGraphJson(GraphEncryptionConfig encryptionConfig, String plainGraphJson)
            throws IOException, GeneralSecurityException {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode data = mapper.readValue(plainGraphJson, ObjectNode.class);

        byte[] iv = Base64.getDecoder().decode(encryptionConfig.getBulkEncryptionConfig().getIv());
        List<String> atomicKeyPaths = encryptionConfig.getAtomicEncryptionPaths();
        List<String> bulkKeyPaths = encryptionConfig.getBulkEncryptionPaths();

        Pair<ObjectNode, byte[]> encryptedResult = JsonEncryptionUtil.encryptJson(data,
                graphKey, iv, bulkKeyPaths, atomicKeyPaths);

        byte[] tag = encryptedResult.second();

        String tagBase64 = Base64.getEncoder().encodeToString(tag);

        encryptionConfig.getBulkEncryptionConfig().setTag(tagBase64);

        ObjectNode encryptedGraph = encryptedResult.first();
        encryptedGraph.putPOJO("encryption", encryptionConfig);

        byte[] encryptedGraphBytes = mapper.writeValueAsBytes(encryptedGraph);
        // Sign encrypted graph
        MessageAuthenticationConfig macConfig = signEncryptedGraphJson(encryptedGraphBytes);

        return new Pair<>(new String(encryptedGraphBytes, StandardCharsets.UTF_8), mapper.writeValueAsString(macConfig));
    }

    /**
     * Used to sign the encrypted Elnero graph. This method is called internally from encryptGraphJson.
     * Please use the encryptGraphJson method
     *
     * @param encryptedGraphBytes is the byte content of the encrypted Elnero graph
     * @return an instance of MessageAuthenticationConfig containing the MAC code
     * @throws GeneralSecurityException thrown when there is an error in generating the MAC
     */
    private MessageAuthenticationConfig signEncryptedGraphJson(byte[] encryptedGraphBytes)
            throws GeneralSecurityException {
        byte[] macIvBytes = CryptoUtilities.generateIV();
        byte[] macTagBytes = GMACUtil.sign(graphKey, macIvBytes, encryptedGraphBytes);

        // The MAC code is the IV followed by the tag
        byte[] gmacBytes = JsonEncryptionUtil.concatArrays(macIvBytes, macTagBytes);

        return new MessageAuthenticationConfig("GMAC",
                Base64.getEncoder().encodeToString(gmacBytes));
    }

    /**
     * Used to encrypt file content using the graph key associated with this <code>GraphEncryptor</code>
     *
     * @param encryptionConfig the graph's encryption config; each content is encrypted under an IV of its own
     * @param content          is the byte content of a file/attachment entity in the graph
     * @return encrypted content, its IV followed by the ciphertext
     * @throws GeneralSecurityException thrown when there is an error in encrypting file content
     */
    public byte[] encryptFileContent(GraphEncryptionConfig encryptionConfig, byte[] content)
            throws GeneralSecurityException {
        byte[] iv = CryptoUtilities.generateIV();
        return JsonEncryptionUtil.concatArrays(iv, CryptoUtilities.encryptByteContent(content, graphKey, iv));
    }

    /**
     * Decrypts an encrypted Elnero graph coming from the cloud, using the IV, tag and key paths of the given
     * encryption config.
     *
     * @param encryptionConfig  the encryption configuration
     * @param encryptedGraphJson a cloud graph in JSON format
     * @return a Elnero graph JSON
     * @throws IOException              thrown when there is an issue in parsing the graph JSON
     * @throws GeneralSecurityException thrown when there is an issue in decrypting the graph JSON
     */
    public String decryptGraphJson(GraphEncryptionConfig encryptionConfig, String encryptedGraphJson)
            throws IOException, GeneralSecurityException {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode encryptedGraph = mapper.readValue(encryptedGraphJson, ObjectNode.class);

        byte[] iv = Base64.getDecoder().decode(encryptionConfig.getBulkEncryptionConfig().getIv());
        byte[] tag = Base64.getDecoder().decode(encryptionConfig.getBulkEncryptionConfig().getTag());

        List<String> atomicKeyPaths = encryptionConfig.getAtomicEncryptionPaths();
        List<String> bulkKeyPaths = encryptionConfig.getBulkEncryptionPaths();

        ObjectNode decryptedJson = JsonEncryptionUtil.decryptJson(encryptedGraph,
                bulkKeyPaths, atomicKeyPaths, graphKey, iv, tag);

        return mapper.writeValueAsString(decryptedJson);
    }

    /**
     * Used to verify encrypted Elnero graph with the "MessageAuthenticationConfig".
     * If the verification is failed, it means one or any combination of the following may share the same cause:
     *
     * 1. The key (AES-256) being used is incorrect.
     * 2. The IV being used is incorrect.
     * 3. The ciphertext does not match the MAC.
     *
     * @param mac               A MessageAuthenticationConfig instance from MessageAuthenticationConfig.java class
     * @param encryptedGraphJson a cloud graph in JSON format
     * @throws GeneralSecurityException thrown when the MAC verification fails
     */
    public void verifyEncryptedGraphJson(MessageAuthenticationConfig mac, String encryptedGraphJson)
            throws GeneralSecurityException {
        try {
            encryptedGraphJson = encryptedGraphJson.trim();
            byte[] macBytes = Base64.getDecoder().decode(mac.getCode());
            GMACUtil.verify(graphKey, macBytes, encryptedGraphJson.getBytes(StandardCharsets.UTF_8));
            LOG.info("Cloud graph is verified with Message Authentication Code");
        } catch(GeneralSecurityException e) {
            LOG.log(Level.WARNING, "Decrypted graph cannot be verified with Message Authentication Code");
            throw new GeneralSecurityException("Message Authentication Code verification failed!", e);
        }
    }

    /**
     * Used to decrypt file content using the graph key associated with this <code>GraphEncryptor</code>
     *
     * @param encryptionConfig supplies the IV of the bulk encryption config, which content saved before each
     *                         content had an IV of its own was encrypted under
     * @param encryptedContent is the encrypted byte content of a file/attachment entity in the graph
     * @return decrypted content
     * @throws GeneralSecurityException thrown when there is an issue in content decryption
     */
    public byte[] decryptFileContent(GraphEncryptionConfig encryptionConfig, byte[] encryptedContent)
            throws GeneralSecurityException {
        byte[] iv = Base64.getDecoder().decode(encryptionConfig.getBulkEncryptionConfig().getIv());
        try {
            return CryptoUtilities.decryptByteContent(encryptedContent, graphKey, iv);
        } catch (GeneralSecurityException e) {
            // The content's own IV is written before it
            return CryptoUtilities.decryptByteContent(Arrays.copyOfRange(encryptedContent, IV_LENGTH, encryptedContent.length),
                    graphKey, Arrays.copyOf(encryptedContent, IV_LENGTH));
        }
    }
}
