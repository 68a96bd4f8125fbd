/*
 * Static client that sends authenticated HTTP requests to the sync URL from CloudAuth.getDefault()
 * and turns each response into objects, text or bytes. Most fetch methods go through
 * fetchFromCloud, which builds an agent with createHttpAgent, issues a GET, hands the agent to
 * getResponseBody and maps the JSON with Jackson. getResponseBody is where status codes become
 * either a body or an IOException with a readable message. Graph content reads use
 * createGraphContentReadingHttpAgent instead, and uploads go through a MultipartWriter that a
 * caller-supplied hook fills before it is sent.
 */
package com.elnero.cloud.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CaseKey;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.elnero.cloud.data.GraphHistory;
import com.elnero.cloud.data.GraphKey;
import com.elnero.cloud.data.KeyPair;
import com.elnero.cloud.data.NewCase;
import com.elnero.cloud.data.OrganizationSettings;
import com.paterva.elnero.certificates.HttpAgent;
import com.paterva.elnero.certificates.rest.MultipartWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class GraphStoreRestClient {

    /**
     * Prefix placed before the numeric status in the log line and exception messages that
     * getResponseBody builds.
     */
    public static final String ERROR_CODE = "Error code: ";

    /**
     * Prefix placed before the server's schema version when a parsed error body carries one.
     */
    public static final String GRAPH_STORE_SCHEMA_VERSION = "Graph schema version: ";

    /**
     * A 412 status is treated as a schema mismatch; fetchCloudGraphJson reads the error body of
     * such a response instead of rethrowing the transport exception.
     */
    public static final int SCHEMA_VERSION_INCOMPATIBILITY = 412;

    private static final Logger LOG = Logger.getLogger(GraphStoreRestClient.class.getName());

    // 15 seconds
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    /**
     * Messages used when an error body cannot be parsed; codes not listed fall back to "Http
     * request failed". The map is filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> FALLBACK_ERROR_MESSAGES = new HashMap<>();

    static {
        FALLBACK_ERROR_MESSAGES.put(401, "Unauthorized");
        FALLBACK_ERROR_MESSAGES.put(403, "Forbidden");
        FALLBACK_ERROR_MESSAGES.put(404, "Not found");
        FALLBACK_ERROR_MESSAGES.put(409, "Conflict");
        FALLBACK_ERROR_MESSAGES.put(SCHEMA_VERSION_INCOMPATIBILITY, "Schema version incompatibility");
        FALLBACK_ERROR_MESSAGES.put(413, "Would exceed size limit for graph save request");
        FALLBACK_ERROR_MESSAGES.put(422, "Graph store validation failed");
        FALLBACK_ERROR_MESSAGES.put(503, "Service Temporarily Unavailable");
    }

    /**
     * Returns the first key pair of the returned array, or null when the array is empty or the
     * body is JSON null.
     */
    public static KeyPair fetchKeyPair() throws IOException {
        LOG.log(Level.INFO, "Sending fetch keypair request");
        KeyPair[] values = fetchFromCloud("key-pairs", KeyPair[].class);
        if (values != null && values.length > 0){
            return values[0];
        }
        return null;
    }

    public static void createNewCase(NewCase newCase) throws IOException {
        LOG.log(Level.INFO, "Sending create new case request");
        CloudAuth cloudAuth = CloudAuth.getDefault();
        HttpAgent httpAgent = createHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/cases");

        // The request body is the Jackson JSON form of NewCase; the response body is read only so
        // that a non-2xx status raises an IOException, and its content is discarded.
        String requestBody = new ObjectMapper().writeValueAsString(newCase);
        httpAgent.doPost("application/json", requestBody);
        getResponseBody(httpAgent);
    }

    public static Case[] fetchCaseList() throws IOException {
        LOG.log(Level.INFO, "Sending fetch case list request");
        return fetchFromCloud("cases", Case[].class);
    }

    public static Case fetchCase(String caseId) throws IOException {
        LOG.log(Level.INFO, "Sending fetch case request");
        return fetchFromCloud("cases/" + caseId, Case.class);
    }

    public static CaseKey fetchCaseKey(String caseId) throws IOException {
        LOG.log(Level.INFO, "Sending fetch case key for case {0}", caseId);
        return fetchFromCloud("cases/" + caseId + "/case-keys", CaseKey.class);
    }

    public static GraphKey fetchGraphKey(String caseId, String graphId) throws IOException {
        LOG.log(Level.INFO, "Sending fetch graph key for graph {0} of case {1}", new Object[]{graphId, caseId});
        return fetchFromCloud("cases/" + caseId + "/graphs/" + graphId + "/graph-key", GraphKey.class);
    }

    public static GraphHistory fetchGraphHistory(String graphId) throws IOException {
        LOG.log(Level.INFO, "Sending fetch graph history for graph {0}", graphId);
        GraphHistory[] historyArray = fetchFromCloud("graphs/" + graphId + "/history", GraphHistory[].class);
        // An empty history gives null rather than an exception.
        if (historyArray.length == 0) {
            return null;
        }
        GraphHistory result = historyArray[0];
        // Linear scan for the latest updatedAt; because after() is strict, a tie keeps the earlier
        // element. Example: times [t1, t3, t2] with t3 latest gives t3.
        for (int i = 1; i < historyArray.length; i++){
            boolean isArrayItemUpdatedMoreRecentlyThanCurrent = historyArray[i].getUpdatedAt().after(result.getUpdatedAt());
            if (isArrayItemUpdatedMoreRecentlyThanCurrent) {
                result = historyArray[i];
            }
        }
        return result;
    }

    public static String fetchCloudGraphJson(String graphId, String version, CloudGraphSchemaVersion schemaVersion) throws IOException {
        LOG.log(Level.INFO, "Sending fetch cloud graph json for graph {0} of version {1}", new Object[]{graphId, version});
        CloudAuth cloudAuth = CloudAuth.getDefault();
        // A null version leaves out the versionId query parameter; the content-reading agent sets
        // no read timeout, unlike createHttpAgent.
        HttpAgent httpAgent = createGraphContentReadingHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/graphs/" + graphId + "/content/blob" +
                (version == null ? "" : "?versionId=" + version));
        httpAgent.setAcceptContentType("application/json");
        // Tells the server which schema version this client supports, so it can answer 412 when
        // they differ.
        httpAgent.setRequestHeader("X-Graph-Schema-Version-Support", schemaVersion.toString());
        // If doGet throws, the status decides: on 412 getResponseBody throws an IOException
        // carrying the server's detail and schema version; any other status rethrows the original
        // exception. IOExceptions raised inside, including those two, pass through the ex2 catch
        // unchanged, while any other failure while reading the status falls back to the original
        // exception.
        try {
            httpAgent.doGet();
        } catch (IOException ex1) {
            try {
                final int responseCode = httpAgent.getResponseCode();
                if (responseCode == SCHEMA_VERSION_INCOMPATIBILITY) {
                    getResponseBody(httpAgent);
                } else {
                    throw ex1;
                }
            } catch (IOException ex2) {
                throw ex2;
            } catch (Exception ex3) {
                throw ex1;
            }
        }
        // Reached only when doGet succeeded, because the 412 path always throws inside
        // getResponseBody.
        return getResponseBody(httpAgent);
    }

    public static byte[] fetchCloudGraphAttachments(String graphId, int attachmentNo, String version) throws IOException {
        LOG.log(Level.INFO, "Sending fetch cloud graph attachment {0} for graph {1} of version {2}",
                new Object[]{attachmentNo, graphId, version});
        CloudAuth cloudAuth = CloudAuth.getDefault();
        // Attachments are addressed by their number within the graph content; the version
        // parameter works as in fetchCloudGraphJson.
        HttpAgent httpAgent = createGraphContentReadingHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/graphs/" + graphId + "/content/attachments/" + attachmentNo +
                (version == null ? "" : "?versionId=" + version));
        httpAgent.setAcceptContentType("text/plain");
        httpAgent.doGet();
        // The stream is read straight to bytes without getResponseBody, so the status-to-message
        // mapping is not applied here; try-with-resources closes the stream.
        try (InputStream is = httpAgent.getInputStream()) {
            return IOUtils.toByteArray(is);
        }
    }

    public static OrganizationSettings fetchOrganizationSettings() throws IOException {
        LOG.log(Level.INFO, "Sending fetch organization settings request");
        return fetchFromCloud("encryption/settings", OrganizationSettings.class);
    }

    /**
     * The path is joined to the sync URL with a slash, e.g. "cases/abc/case-keys" becomes syncUrl
     * + "/cases/abc/case-keys"; the body is read through getResponseBody before Jackson maps it to
     * clazz.
     */
    private static <T> T fetchFromCloud(String urlPath, Class<T> clazz) throws IOException {
        CloudAuth cloudAuth = CloudAuth.getDefault();
        HttpAgent httpAgent = createHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/" + urlPath);
        httpAgent.doGet();
        String response = getResponseBody(httpAgent);

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(response, clazz);
    }

    /**
     * The hook must write all parts before send is called; an exception from the hook propagates
     * and skips the send. The writer is closed by try-with-resources only after the response body
     * has been read.
     */
    public static String createSendGraphWriter(boolean isNewGraph, String graphId, CheckedConsumer<MultipartWriter, IOException> contentWriterHook) throws IOException {
        LOG.log(Level.INFO, "Creating send graph writer for graph {0}", graphId);
        CloudAuth cloudAuth = CloudAuth.getDefault();
        URL url = new URL(cloudAuth.getCloudSyncUrl() + "/graphs/" + graphId + "/content/blob");
        try (MultipartWriter writer = new MultipartWriter(url)) {
            String accessToken = cloudAuth.getAccessTokenString();
            writer.getHttpAgent().setAccessToken(accessToken);
            contentWriterHook.accept(writer);
            HttpAgent agent = writer.send(isNewGraph);
            return getResponseBody(agent);
        }
    }

    /**
     * Agent used for small JSON requests, with both connect and read limited to TIMEOUT_MILLIS and
     * the current access token attached.
     */
    private static HttpAgent createHttpAgent(CloudAuth cloudAuth, String urlStr) throws MalformedURLException {
        String accessToken = cloudAuth.getAccessTokenString();
        URL url = new URL(urlStr);
        HttpAgent httpAgent = new HttpAgent(url);
        httpAgent.setConnectTimeout(TIMEOUT_MILLIS);
        httpAgent.setReadTimeout(TIMEOUT_MILLIS);
        httpAgent.setAccessToken(accessToken);
        return httpAgent;
    }

    private static HttpAgent createGraphContentReadingHttpAgent(CloudAuth cloudAuth, String urlStr) throws MalformedURLException {
        String accessToken = cloudAuth.getAccessTokenString();
        URL url = new URL(urlStr);
        HttpAgent httpAgent = new HttpAgent(url);
        httpAgent.setConnectTimeout(TIMEOUT_MILLIS);
        httpAgent.setAccessToken(accessToken);
        return httpAgent;
    }

    /**
     * A 2xx status returns the body; a 4xx or 5xx status logs and throws with the server detail or
     * a fallback message; any other status throws with the body or the failure to read it.
     */
    private static String getResponseBody(HttpAgent httpAgent) throws IOException {
        int responseCode = httpAgent.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            return httpAgent.getContentAsString();
        } else if (responseCode >= 400 && responseCode < 600) {
            String errorAsString = httpAgent.getErrorAsString();

            LOG.log(Level.WARNING, "Http request failed. {0}{1}\nError body: {2}",
                    new Object[] {ERROR_CODE, responseCode, errorAsString});
            GraphStoreRestError restError = parseErrorResponseJson(errorAsString);
            String message;
            if (restError == null) {
                message = FALLBACK_ERROR_MESSAGES.get(responseCode);
                if (message == null) {
                    message = "Http request failed";
                }
            } else {
                message = restError.getDetail();
            }
            // Example: a 413 whose body does not parse yields "Would exceed size limit for graph
            // save request. Error code: 413".
            message += ". " + ERROR_CODE + responseCode;
            // The schema version is appended only when the parsed error has one, e.g. "... Error
            // code: 412. Graph schema version: X. ".
            if (restError != null && restError.getGraphSchemaVersion() != null) {
                message += ". " + GRAPH_STORE_SCHEMA_VERSION + restError.getGraphSchemaVersion() + ". ";
            }
            throw new IOException(message);
        } else {
            String message = "Http request failed";
            try {
                String contentAsString = httpAgent.getContentAsString();
                message += ". Error: " + contentAsString;
            } catch (IOException e) {
                message += ". Error: " + e.getMessage();
            }
            throw new IOException(message);
        }
    }

    /**
     * Returns null for a null or malformed body, which sends getResponseBody to
     * FALLBACK_ERROR_MESSAGES.
     */
    private static GraphStoreRestError parseErrorResponseJson(String errorAsString) {
        if (errorAsString == null) {
            return null;
        }
        try {
            return new ObjectMapper().readValue(errorAsString, GraphStoreRestError.class);
        } catch (JsonProcessingException ex) {
            return null;
        }
    }
}
