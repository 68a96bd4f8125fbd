package com.elnero.cloud.lock;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.data.GraphLock;
import com.elnero.cloud.data.GraphMetadata;
import com.paterva.elnero.certificates.HttpAgent;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.util.NormalException;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.keycloak.representations.AccessToken;

/**
 * Calls the cloud sync service's graph endpoints to find a graph, take its lock or release it, and
 * turns each HTTP outcome into a CloudGraphQueryState. Each call builds an HttpAgent that carries
 * the access token, sends GET, PUT or DELETE to the cloud sync URL plus "/graphs/" plus the path,
 * and hands any body to checkResponse. checkResponse parses the body into GraphMetadata and
 * compares the lock owner with the elnero_id claim of the token. IOExceptions become states by
 * searching their cause chain for an HTTP error code, while JSON parse errors propagate. Results
 * start as FAILED and keep that state when no case matches.
 */
public class CloudGraphQueryUtils {
    private static final Logger LOG = Logger.getLogger(CloudGraphQueryUtils.class.getName());
    /**
     * A single mapper is shared by every call and used only to read GraphMetadata.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Sends a GET for the bare graph id. The caller gets a lock state, the not-locked state, the
     * does-not-exist-yet state, or FAILED.
     */
    public static CloudGraphQueryResult findGraph(CloudAuth cloudAuth, GraphID graphID) throws Exception {
        return apiQueryFind(cloudAuth, graphID.toString(), HttpAgent.HttpMethod.GET);
    }

    /**
     * Sends a PUT to the graph's "/lock" sub-path, for example "<id>/lock".
     */
    public static CloudGraphQueryResult lock(CloudAuth cloudAuth, GraphID graphID) throws Exception {
        return apiQueryLock(cloudAuth, graphID + "/lock", HttpAgent.HttpMethod.PUT);
    }

    /**
     * Uses the default CloudAuth rather than one passed by the caller, and returns true only for
     * the state that means no lock remains. Exceptions from the request or from parsing reach the
     * caller.
     */
    public static boolean removeLock(GraphID graphID) throws Exception {
        CloudAuth cloudAuth = CloudAuth.getDefault();
        CloudGraphQueryResult result = apiQueryLock(cloudAuth, graphID + "/lock", HttpAgent.HttpMethod.DELETE);
        CloudGraphQueryState state = result.getQueryState();
        boolean success = false;
        // If the DELETE response still shows a lock, checkResponse sets one of the lock-holder
        // states, so this method logs and returns false.
        if (CloudGraphQueryState.LOCKDELETE__GRAPH_EXISTS_NO_LOCK_YET_OR_LOCK_REMOVE_SUCCESS.equals(state)) {
            success = true;
        } else {
            LOG.log(Level.WARNING, "{0} Graph ID: {1}", new Object[]{state.getMsg(), graphID});
        }
        return success;
    }

    private static CloudGraphQueryResult apiQueryFind(CloudAuth cloudAuth, String path, HttpAgent.HttpMethod method) throws Exception {
        // Any IOException that does not match a known error leaves the result in FAILED.
        CloudGraphQueryResult result = new CloudGraphQueryResult(CloudGraphQueryState.FAILED);
        // The agent is built outside the try, so a malformed URL or a token failure propagates
        // instead of producing FAILED.
        HttpAgent httpAgent = createHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/graphs/" + path);
        try {
            switch (method) {
                case GET:
                    httpAgent.doGet();
                    String graphMetaJson = httpAgent.getContentAsString();
                    // An IllegalStateException from checkResponse is not an IOException, so it
                    // escapes to the caller.
                    checkResponse(graphMetaJson, cloudAuth, result, path, method);
                    break;
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
        } catch (JsonProcessingException ex) {
            throw ex;
        } catch (IOException ex) {
            // The graph's 404 code in the cause chain means the graph has not been created on the
            // server yet.
            boolean errorFound = checkCloudGraphError(ex, CloudGraphQueryError.GRAPH_CONTROLLER_FIND_GRAPH_404);
            if (errorFound && HttpAgent.HttpMethod.GET.equals(method)) {
                result.setQueryState(CloudGraphQueryState.ERROR__GRAPH_DOES_NOT_EXIST_YET);
            } else {
                // For any other failure, the response code is only logged and the result stays
                // FAILED.
                int responseCode = httpAgent.getResponseCode();
                LOG.log(Level.WARNING, "Response code is: {0} : path : {1}", new Object[]{responseCode, path});
            }
        }
        return result;
    }

    private static CloudGraphQueryResult apiQueryLock(CloudAuth cloudAuth, String path, HttpAgent.HttpMethod method) throws Exception {
        CloudGraphQueryResult result = new CloudGraphQueryResult(CloudGraphQueryState.FAILED);
        HttpAgent httpAgent = createHttpAgent(cloudAuth, cloudAuth.getCloudSyncUrl() + "/graphs/" + path);
        try {
            switch (method) {
                case PUT:
                    httpAgent.doPut();
                    break;
                case DELETE:
                    httpAgent.doDelete();
                    break;
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }

            // PUT and DELETE share the same body parsing; the method passed on decides how an
            // unlocked graph is read.
            String graphMetaJson = httpAgent.getContentAsString();
            checkResponse(graphMetaJson, cloudAuth, result, path, method);
        } catch (JsonProcessingException ex) {
            throw ex;
        } catch (IOException ex) {
            // A 404 is checked first and applies to both PUT and DELETE.
            boolean errorFound = checkCloudGraphError(ex, CloudGraphQueryError.GRAPH_CONTROLLER_LOCK_GRAPH_404);
            if (errorFound && (HttpAgent.HttpMethod.PUT.equals(method) || HttpAgent.HttpMethod.DELETE.equals(method))) {
                result.setQueryState(CloudGraphQueryState.ERROR__GRAPH_DOES_NOT_EXIST_YET);
            } else {
                // A 403 maps to a state only for PUT. A 403 on DELETE falls through to logging and
                // stays FAILED.
                errorFound = checkCloudGraphError(ex, CloudGraphQueryError.GRAPH_CONTROLLER_LOCK_GRAPH_403);
                if (errorFound && HttpAgent.HttpMethod.PUT.equals(method)) {
                    result.setQueryState(CloudGraphQueryState.ERROR_LOCKPUT__GRAPH_EXISTS_BUT_USER_CANNOT_LOCK1);
                } else {
                    int responseCode = httpAgent.getResponseCode();
                    LOG.log(Level.WARNING, "Response code is: {0} : path : {1}", new Object[]{responseCode, path});
                }
            }
        }
        return result;
    }

    /**
     * The metadata is stored on the result before the state is decided. A missing token, a missing
     * elnero_id claim or a null body throws IllegalStateException rather than returning FAILED.
     */
    private static void checkResponse(String graphMetaJson, CloudAuth cloudAuth, CloudGraphQueryResult result, String path, HttpAgent.HttpMethod method) throws JsonProcessingException {
        //Fill in the state
        LOG.log(Level.FINE, "Result: {0}", graphMetaJson);
        AccessToken accessToken = cloudAuth.getAccessToken();
        if (accessToken != null) {
            Map otherClaims = accessToken.getOtherClaims();
            // The claim value is cast to String before the null check.
            String userId = (String) otherClaims.get("elnero_id");
            if (userId != null) {
                if (graphMetaJson != null) {
                    // A malformed body throws JsonProcessingException here, which both query
                    // methods rethrow to the caller.
                    GraphMetadata graphMeta = mapper.readValue(graphMetaJson, GraphMetadata.class);
                    result.setGraphMetadata(graphMeta);
                    GraphLock graphLock = graphMeta.getLock();
                    // The existing lock decides the state whatever the HTTP method. For example,
                    // owner id "ABC" and user id "abc" both lowercase to "abc" and match.
                    if (graphLock != null) {
                        //Compare the lock owner with the Elnero id, ignoring case
                        if (graphLock.getOwnerId() != null && userId.toLowerCase().equals(graphLock.getOwnerId().toString().toLowerCase())) {
                            result.setQueryState(CloudGraphQueryState.GRAPH_EXISTS_AND_USER_HAS_LOCK);
                        } else {
                            // A lock whose owner id is null also lands here, as if another user
                            // held it.
                            result.setQueryState(CloudGraphQueryState.GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK);
                        }
                    } else {
                        // With no lock in the body, the meaning depends on the request. A GET
                        // found an unlocked graph; a PUT that still returns an unlocked graph did
                        // not get the lock; a DELETE left the graph unlocked.
                        if (HttpAgent.HttpMethod.GET.equals(method)) {
                            result.setQueryState(CloudGraphQueryState.FIND__GRAPH_EXISTS_BUT_NOT_LOCKED);
                        } else if (HttpAgent.HttpMethod.PUT.equals(method)) {
                            result.setQueryState(CloudGraphQueryState.LOCKPUT_GRAPH_EXISTS_BUT_USER_CANNOT_LOCK2);
                        } else if (HttpAgent.HttpMethod.DELETE.equals(method)) {
                            result.setQueryState(CloudGraphQueryState.LOCKDELETE__GRAPH_EXISTS_NO_LOCK_YET_OR_LOCK_REMOVE_SUCCESS);
                        }
                    }
                } else {
                    String msg = "GraphMeta is null.";
                    LOG.log(Level.WARNING, "{0}: {1}", new Object[]{msg, path});
                    throw new IllegalStateException(msg);
                }
            } else {
                String msg = "User Id not found in access token.";
                LOG.log(Level.WARNING, "{0}: {1}", new Object[]{msg, path});
                throw new IllegalStateException(msg);
            }
        } else {
            String msg = "Access token is null.";
            LOG.log(Level.WARNING, "{0}: {1}", new Object[]{msg, path});
            throw new IllegalStateException(msg);
        }
    }

    private static HttpAgent createHttpAgent(CloudAuth cloudAuth, String urlStr) throws Exception {
        // The token string is read once when the agent is built. A request made with this agent
        // does not pick up a token that changes later.
        String accessToken = cloudAuth.getAccessTokenString();
        URL url = new URL(urlStr);

        HttpAgent httpAgent = new HttpAgent(url);
        httpAgent.setAccessToken(accessToken);

        return httpAgent;
    }

    /**
     * Walks the cause chain of an IOException and looks for a message containing "Unexpected HTTP
     * response: " followed by the code of the given error. It returns true and logs the error's
     * message on the first match.
     */
    private static boolean checkCloudGraphError(Exception ex, CloudGraphQueryError errorToFind) {
        boolean errorFound = false;
        final String prefix = "Unexpected HTTP response: ";
        try {
            if (ex instanceof IOException) {
                Throwable throwable = ex.getCause();
                // The scan starts at ex.getCause(), so the top-level exception's own message is
                // never checked. It stops after 7 causes, so for ex → c1 → c2 it checks c1 and
                // then c2.
                for (int count = 0; throwable != null && count < 7; count++, throwable = throwable.getCause()) {
                    String innerMessage = throwable.getMessage();
                    // This is a substring test, so the text may appear anywhere inside a longer
                    // message.
                    if ((innerMessage != null) && innerMessage.contains(prefix + errorToFind.getCode())) {
                        errorFound = true;
                        LOG.log(Level.WARNING, "{0}: {1}", new Object[]{errorToFind.getMsg(), innerMessage});
                        break;
                    }
                }
            }
        } catch (Exception ex1) {
            NormalException.logStackTrace(ex1);
        }
        return errorFound;
    }
}
