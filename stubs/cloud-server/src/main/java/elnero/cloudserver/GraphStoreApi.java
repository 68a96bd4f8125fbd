/*
 * Stand-in for the Elnero graph store, which is not part of this project: cases, graphs with their versions, locks, keys
 * and history, kept in memory and seeded from a JSON data file. Key pairs and case keys are made as the portal makes them.
 */
package elnero.cloudserver;

import static elnero.cloudserver.CloudServer.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import elnero.cloudserver.CloudServer.HttpError;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class GraphStoreApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ID_OR_NUMBER = Pattern.compile("[0-9a-fA-F-]{36}|\\d+");
    private static final Pattern ATTACHMENT_NAME = Pattern.compile("att(\\d+)(\\..*)?");

    static class User {
        final UUID id;
        final String email;
        final String password;
        ObjectNode keyPair;
        PublicKey publicKey;

        User(JsonNode seed) {
            id = UUID.fromString(seed.get("id").asText());
            email = seed.get("email").asText();
            password = seed.path("password").asText(null);
        }
    }

    private static class Case {
        final UUID id = UUID.randomUUID();
        String name;
        boolean encrypted;
        boolean inbox;
        final long createdAt = System.currentTimeMillis();
        final Map<String, String> roles = new LinkedHashMap<>();
        final Map<UUID, ObjectNode> caseKeys = new HashMap<>();
    }

    private record Version(UUID id, byte[] json, Map<Integer, byte[]> attachments) {
    }

    private static class Graph {
        String id;
        String name;
        Case graphCase;
        UUID ownerId;
        final long createdAt = System.currentTimeMillis();
        long updatedAt;
        UUID lockOwner;
        long lockedAt;
        ObjectNode graphKey;
        final List<Version> versions = new ArrayList<>();
        final List<ObjectNode> history = new ArrayList<>();
    }

    private final UUID organizationId;
    volatile boolean mandatoryEncryption;
    private final List<User> users = new ArrayList<>();
    private final List<Case> cases = new ArrayList<>();
    private final Map<String, Graph> graphs = new HashMap<>();

    GraphStoreApi(JsonNode seed) throws Exception {
        organizationId = UUID.fromString(seed.path("organization").path("id").asText(UUID.randomUUID().toString()));
        mandatoryEncryption = seed.path("organization").path("mandatoryEncryption").asBoolean();
        for (JsonNode userSeed : seed.path("users")) {
            User user = new User(userSeed);
            if (userSeed.hasNonNull("masterPassword")) {
                makeKeyPair(user, userSeed.get("masterPassword").asText().toCharArray());
            }
            users.add(user);
        }
        for (JsonNode caseSeed : seed.path("cases")) {
            Case aCase = new Case();
            aCase.name = caseSeed.get("name").asText();
            aCase.inbox = caseSeed.path("inbox").asBoolean();
            aCase.encrypted = caseSeed.path("encrypted").asBoolean();
            caseSeed.path("members").fields().forEachRemaining(member -> aCase.roles.put(member.getKey(), member.getValue().asText()));
            if (aCase.encrypted) {
                byte[] caseKey = KeyGenerator.getInstance("AES").generateKey().getEncoded();
                for (User user : users) {
                    if (user.publicKey != null && aCase.roles.containsKey(user.email)) {
                        aCase.caseKeys.put(user.id, caseKey(aCase, user, caseKey));
                    }
                }
            }
            cases.add(aCase);
        }
    }

    String firstUserEmail() {
        return users.get(0).email;
    }

    User userByEmail(String email) {
        return users.stream().filter(user -> user.email.equalsIgnoreCase(String.valueOf(email))).findFirst().orElse(null);
    }

    User userById(UUID id) {
        return users.stream().filter(user -> user.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * The key pair as the portal makes it: RSA 2048, the PKCS#8 private key under AES-GCM with the master key that
     * PBKDF2WithHmacSHA256 derives from the master password.
     */
    private static void makeKeyPair(User user, char[] masterPassword) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] salt = bytes(16);
        byte[] iv = bytes(12);
        int iterations = 10000;
        byte[] masterKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(masterPassword, salt, iterations, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new GCMParameterSpec(128, iv));
        ObjectNode json = MAPPER.createObjectNode();
        json.put("id", UUID.randomUUID().toString());
        json.put("userId", user.id.toString());
        json.put("format", "X509_PKCS8");
        json.putObject("passwordKeyDerivationConfig").put("algorithm", "PBKDF2WithHmacSHA256")
                .put("salt", base64(salt)).put("iterations", iterations).put("length", 256);
        json.putObject("privateKeyEncryptionConfig").put("iv", base64(iv)).put("algorithm", "AES256_GCM");
        json.put("publicKey", base64(keyPair.getPublic().getEncoded()));
        json.put("encryptedPrivateKey", base64(cipher.doFinal(keyPair.getPrivate().getEncoded())));
        user.keyPair = json;
        user.publicKey = keyPair.getPublic();
    }

    private static ObjectNode caseKey(Case aCase, User user, byte[] caseKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, user.publicKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        ObjectNode json = MAPPER.createObjectNode();
        json.put("id", UUID.randomUUID().toString());
        json.put("caseId", aCase.id.toString());
        json.put("keyPairId", user.keyPair.get("id").asText());
        json.putObject("encryptionConfig").put("algorithm", "RSA_OAEP_SHA256");
        json.put("encryptedKey", base64(cipher.doFinal(caseKey)));
        return json;
    }

    synchronized void handle(HttpExchange exchange, String path, User user) throws Exception {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        // Ids and numbers in the path become "*": "graphs/<id>/content/attachments/3" is "graphs/*/content/attachments/*".
        String route = method + " " + String.join("/", Arrays.stream(parts).map(p -> ID_OR_NUMBER.matcher(p).matches() ? "*" : p).toList());
        Map<String, String> params = CloudServer.params(exchange);
        switch (route) {
            case "GET key-pairs" -> CloudServer.sendJson(exchange, 200, user.keyPair == null ? List.of() : List.of(user.keyPair));
            case "GET encryption/settings" -> CloudServer.sendJson(exchange, 200,
                    Map.of("organizationId", organizationId, "mandatoryEncryption", mandatoryEncryption));
            case "GET cases" -> CloudServer.sendJson(exchange, 200,
                    cases.stream().filter(c -> c.roles.containsKey(user.email)).map(this::caseJson).toList());
            case "POST cases" -> CloudServer.sendJson(exchange, 201, caseJson(createCase(CloudServer.readJson(exchange), user)));
            case "GET cases/*" -> CloudServer.sendJson(exchange, 200, caseJson(memberCase(parts[1], user)));
            case "GET cases/*/case-keys" -> CloudServer.sendJson(exchange, 200, found(memberCase(parts[1], user).caseKeys.get(user.id), "Case key"));
            case "GET cases/*/graphs/*/graph-key" -> {
                Graph graph = graph(parts[3], user);
                if (!graph.graphCase.id.toString().equals(parts[1])) {
                    throw new HttpError(404, "Graph is not in the case");
                }
                CloudServer.sendJson(exchange, 200, found(graph.graphKey, "Graph key"));
            }
            case "GET graphs/*" -> CloudServer.sendJson(exchange, 200, metadata(graph(parts[1], user)));
            case "PUT graphs/*/lock" -> CloudServer.sendJson(exchange, 200, metadata(lock(graph(parts[1], user), user)));
            case "DELETE graphs/*/lock" -> {
                Graph graph = graph(parts[1], user);
                if (user.id.equals(graph.lockOwner)) {
                    graph.lockOwner = null;
                }
                CloudServer.sendJson(exchange, 200, metadata(graph));
            }
            case "POST graphs/*/content/blob", "PUT graphs/*/content/blob" ->
                CloudServer.sendJson(exchange, 200, metadata(store(exchange, parts[1], user, "POST".equals(method))));
            case "GET graphs/*/content/blob" -> CloudServer.send(exchange, 200, "application/json",
                    content(version(graph(parts[1], user), params.get("versionId")),
                            exchange.getRequestHeaders().getFirst("X-Graph-Schema-Version-Support")));
            case "GET graphs/*/content/attachments/*" -> CloudServer.send(exchange, 200, "application/octet-stream",
                    found(version(graph(parts[1], user), params.get("versionId")).attachments.get(Integer.valueOf(parts[4])), "Attachment"));
            case "GET graphs/*/history" -> CloudServer.sendJson(exchange, 200, graph(parts[1], user).history);
            default -> throw new HttpError(404, "Unknown graph store path " + method + " " + path);
        }
    }

    private static <T> T found(T value, String what) throws HttpError {
        if (value == null) {
            throw new HttpError(404, what + " not found");
        }
        return value;
    }

    private Map<String, Object> caseJson(Case aCase) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", aCase.id);
        json.put("name", aCase.name);
        json.put("organizationId", organizationId);
        json.put("encrypted", aCase.encrypted);
        json.put("inbox", aCase.inbox);
        json.put("createdAt", aCase.createdAt);
        json.put("updatedAt", aCase.createdAt);
        json.put("members", aCase.roles.entrySet().stream().map(e -> Map.of("userEmail", e.getKey(), "role", e.getValue())).toList());
        return json;
    }

    private Case createCase(JsonNode newCase, User user) throws HttpError {
        Case aCase = new Case();
        aCase.name = found(newCase.path("name").asText(null), "Case name");
        aCase.roles.put(user.email, "OWNER");
        JsonNode caseKey = newCase.get("caseKey");
        if (caseKey != null && !caseKey.isNull()) {
            aCase.encrypted = true;
            ObjectNode key = caseKey.deepCopy();
            key.put("id", UUID.randomUUID().toString());
            key.put("caseId", aCase.id.toString());
            aCase.caseKeys.put(user.id, key);
        }
        cases.add(aCase);
        return aCase;
    }

    private Case memberCase(String id, User user) throws HttpError {
        return found(cases.stream().filter(c -> c.id.toString().equals(id) && c.roles.containsKey(user.email)).findFirst().orElse(null), "Case");
    }

    private static boolean canWrite(Case aCase, User user) {
        String role = aCase.roles.get(user.email);
        return "OWNER".equals(role) || "CONTRIBUTOR".equals(role);
    }

    private Graph graph(String id, User user) throws HttpError {
        Graph graph = found(graphs.get(id), "Graph");
        memberCase(graph.graphCase.id.toString(), user);
        return graph;
    }

    private Map<String, Object> metadata(Graph graph) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", graph.id);
        json.put("name", graph.name);
        json.put("ownerId", graph.ownerId);
        json.put("caseId", graph.graphCase.id);
        json.put("encrypted", graph.graphCase.encrypted);
        json.put("createdAt", graph.createdAt);
        json.put("updatedAt", graph.updatedAt);
        if (graph.lockOwner != null) {
            json.put("lock", Map.of("ownerId", graph.lockOwner, "lockedAt", graph.lockedAt));
        }
        return json;
    }

    /**
     * Takes the lock when it is free or the user's already; a lock of another user stays as it is.
     */
    private Graph lock(Graph graph, User user) throws HttpError {
        if (!canWrite(graph.graphCase, user)) {
            throw new HttpError(403, "You may not write to this case");
        }
        if (graph.lockOwner == null || graph.lockOwner.equals(user.id)) {
            graph.lockOwner = user.id;
            graph.lockedAt = System.currentTimeMillis();
        }
        return graph;
    }

    private Graph store(HttpExchange exchange, String graphId, User user, boolean isNew) throws Exception {
        Map<String, Multipart.Part> form = new LinkedHashMap<>();
        Map<Integer, byte[]> attachments = new HashMap<>();
        for (Multipart.Part part : Multipart.parse(exchange)) {
            Matcher attachment = ATTACHMENT_NAME.matcher(String.valueOf(part.fileName()));
            if ("attachments".equals(part.name()) && attachment.matches()) {
                attachments.put(Integer.valueOf(attachment.group(1)), part.content());
            } else {
                form.put(part.name(), part);
            }
        }
        Multipart.Part graphPart = found(form.get("graph"), "Part graph");
        Graph graph = graphs.get(graphId);
        if (isNew) {
            if (graph != null) {
                throw new HttpError(409, "Graph exists already");
            }
            graph = new Graph();
            graph.id = graphId;
            graph.graphCase = memberCase(found(form.get("caseId"), "Part caseId").text(), user);
            graph.ownerId = user.id;
            graph.lockOwner = user.id;
            graph.lockedAt = System.currentTimeMillis();
        } else {
            graph = graph(graphId, user);
            if (!user.id.equals(graph.lockOwner)) {
                throw new HttpError(409, "You do not hold the lock of this graph");
            }
        }
        if (!canWrite(graph.graphCase, user)) {
            throw new HttpError(403, "You may not write to this case");
        }
        graph.name = String.valueOf(graphPart.fileName()).replaceFirst("\\.json$", "");
        if (form.containsKey("graphKey")) {
            ObjectNode key = (ObjectNode) MAPPER.readTree(form.get("graphKey").content());
            key.put("id", graph.graphKey == null ? UUID.randomUUID().toString() : graph.graphKey.get("id").asText());
            graph.graphKey = key;
        }
        Version version = new Version(UUID.randomUUID(), graphPart.content(), attachments);
        graph.versions.add(version);
        graph.updatedAt = System.currentTimeMillis();
        graphs.put(graphId, graph);
        ObjectNode entry = MAPPER.createObjectNode();
        entry.put("graphId", graphId);
        entry.put("protocol", "v1");
        entry.put("authorId", user.id.toString());
        entry.set("mac", form.containsKey("messageAuthentication") ? MAPPER.readTree(form.get("messageAuthentication").content()) : null);
        entry.put("createdAt", graph.updatedAt);
        entry.put("updatedAt", graph.updatedAt);
        entry.put("versionId", version.id.toString());
        graph.history.add(entry);
        return graph;
    }

    private static Version version(Graph graph, String versionId) throws HttpError {
        if (versionId == null) {
            return graph.versions.get(graph.versions.size() - 1);
        }
        return found(graph.versions.stream().filter(v -> v.id.toString().equals(versionId)).findFirst().orElse(null), "Version");
    }

    /**
     * The stored JSON, unless its schema version is newer than the one the client supports (412).
     */
    private static byte[] content(Version version, String supported) throws Exception {
        String stored = MAPPER.readTree(version.json).path("schemaVersion").asText("0.0.0");
        if (supported != null && compareVersions(stored, supported) > 0) {
            throw new HttpError(412, "The graph was saved with a newer schema version (" + stored
                    + ") than this client supports (" + supported + ")", stored);
        }
        return version.json;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
