/*
 * Runs the OAuth authorization-code flow with PKCE for a desktop app against a Keycloak
 * deployment. getLoginDesktopUrl starts an HTTP listener on a free localhost port, creates the
 * state and the code verifier, and builds the authorization URL that redirects back to that
 * listener. loginDesktop opens a browser if needed, waits up to five minutes for the listener's
 * callback, checks the state, trades the code for tokens and keeps them once they are verified.
 * The listener, its future, the redirect URI, the state and the verifier are shared fields, so a
 * login must be prepared and then awaited in that order, with one flow pending at a time. Refresh
 * and logout reuse the stored tokens, and logout clears them.
 */
package com.elnero.cloud.ui.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.openide.awt.HtmlBrowser;

/**
 * The desktop OpenID Connect client of Elnero ID: the browser signs in and is sent back to a listener
 * on localhost, the code is exchanged for tokens with PKCE, and the tokens are verified against the
 * realm's keys.
 */
public class CloudAuthKeycloakInstalled {

    private static final Logger LOG = Logger.getLogger(CloudAuthKeycloakInstalled.class.getName());
    /**
     * Upper bound, in minutes, for waiting on the browser's redirect; when it runs out,
     * callback.get throws TimeoutException and the listener is still stopped.
     */
    private static final long BROWSER_TIMEOUT_MINUTES = 5;

    private final KeycloakDeployment deployment;
    /**
     * When true, the configured messages are sent as they are, as full HTML pages; when false,
     * each is wrapped in a minimal html/body page.
     */
    private boolean messageHtml;
    private String messageLoginSuccess = "Signed in. You may close this page.";
    private String messageLogoutSuccess = "Signed out. You may close this page.";
    private String messageError = "Sign-in failed.";
    private Locale locale = Locale.ENGLISH;

    private HttpServer callbackServer;
    /**
     * Completed with the query parameters of the first request the listener receives. It is null
     * when no flow is pending, and loginDesktop uses that to decide whether to open a browser
     * itself.
     */
    private CompletableFuture<Map<String, String>> callback;
    private String redirectUri;
    /**
     * Random value sent with the authorization request and compared with the callback's state, so
     * a redirect that carries a different state is rejected.
     */
    private String state;
    /**
     * PKCE secret made from 32 random bytes, base64url-encoded without padding into 43 characters.
     * Only its SHA-256 hash goes in the URL; the verifier itself is sent with the code exchange.
     */
    private String codeVerifier;

    private AccessTokenResponse tokenResponse;
    private AccessToken token;
    private String tokenString;
    private String idTokenString;
    private String refreshTokenString;

    public CloudAuthKeycloakInstalled(KeycloakDeployment deployment) {
        this.deployment = deployment;
    }

    public void setIsMessageHTML(boolean messageHtml) {
        this.messageHtml = messageHtml;
    }

    public void setMessageLoginSuccess(String message) {
        messageLoginSuccess = message;
    }

    public void setMessageLogoutSuccess(String message) {
        messageLogoutSuccess = message;
    }

    public void setMessageError(String message) {
        messageError = message;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Starts the localhost listener the browser returns to and answers the authorization URL.
     */
    public String getLoginDesktopUrl(boolean enforceReAuthentication, boolean showOrgSelection) throws IOException {
        // The listener must start first because its port is part of the redirect URI placed in the
        // URL below; calling this again replaces any earlier listener and future.
        startCallbackServer(messageLoginSuccess);
        state = UUID.randomUUID().toString();
        byte[] verifier = new byte[32];
        new SecureRandom().nextBytes(verifier);
        codeVerifier = base64Url(verifier);
        // The deployment's auth URL builder is cloned, so the query parameters are added to a copy
        // and not to the deployment's own builder.
        KeycloakUriBuilder url = deployment.getAuthUrl().clone()
                .queryParam("response_type", "code")
                .queryParam("client_id", deployment.getResourceName())
                .queryParam("redirect_uri", redirectUri)
                .queryParam("state", state)
                .queryParam("scope", "openid")
                .queryParam("ui_locales", locale.getLanguage())
                .queryParam("code_challenge", codeChallenge(codeVerifier))
                .queryParam("code_challenge_method", "S256");
        // prompt=login asks the server to show the sign-in form even when a browser session
        // already exists.
        if (enforceReAuthentication) {
            url.queryParam("prompt", "login");
        }
        if (showOrgSelection) {
            url.queryParam("show_org_selection", "true");
        }
        return url.build().toString();
    }

    /**
     * Signs in through the browser: the system browser when asked, else the browser that was handed
     * the URL of getLoginDesktopUrl. Then exchanges the code and verifies the tokens.
     */
    public void loginDesktop(boolean useSystemBrowser, boolean enforceReAuthentication, boolean showOrgSelection) throws Exception {
        // When no system browser is requested and a callback is pending, the URL is taken to have
        // been handed to a browser through getLoginDesktopUrl already. Otherwise a fresh URL and
        // listener are created and the URL is shown.
        if (useSystemBrowser || callback == null) {
            String url = getLoginDesktopUrl(enforceReAuthentication, showOrgSelection);
            HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
        }
        Map<String, String> params = awaitCallback();
        // An error parameter, or a state that differs from the one sent, ends the flow; the
        // message gives the server's error or says the state did not match.
        if (params.containsKey("error") || !state.equals(params.get("state"))) {
            throw new IOException("Sign-in failed: " + params.getOrDefault("error", "state does not match"));
        }
        // The verifier goes with the code so the server can check it against the challenge sent
        // earlier, and the same redirect URI has to be sent again.
        processTokens(ServerRequest.invokeAccessCodeToToken(deployment, params.get("code"), redirectUri, null, codeVerifier));
    }

    public void refreshToken() throws Exception {
        refreshToken(refreshTokenString);
    }

    public void refreshToken(String refreshToken) throws Exception {
        processTokens(ServerRequest.invokeRefresh(deployment, refreshToken));
    }

    private void processTokens(AccessTokenResponse response) throws VerificationException {
        // Verification happens before any field is set, so a token that fails verification leaves
        // the earlier session's values in place.
        AdapterTokenVerifier.VerifiedTokens verified = AdapterTokenVerifier.verifyTokens(
                response.getToken(), response.getIdToken(), deployment);
        tokenResponse = response;
        token = verified.getAccessToken();
        tokenString = response.getToken();
        idTokenString = response.getIdToken();
        refreshTokenString = response.getRefreshToken();
        LOG.info("Signed in to Elnero ID");
    }

    public AccessToken getToken() {
        return token;
    }

    public String getTokenString() {
        return tokenString;
    }

    public String getRefreshToken() {
        return refreshTokenString;
    }

    public AccessTokenResponse getTokenResponse() {
        return tokenResponse;
    }

    public KeycloakDeployment getDeployment() {
        return deployment;
    }

    /**
     * The URL that ends the session in the browser; with the listener started, the browser returns
     * to it and is shown the sign-out message.
     */
    public String getLogoutDesktopUrl(boolean startListener) {
        KeycloakUriBuilder url = deployment.getLogoutUrl().clone().queryParam("id_token_hint", idTokenString);
        if (startListener) {
            try {
                startCallbackServer(messageLogoutSuccess);
                url.queryParam("post_logout_redirect_uri", redirectUri);
            } catch (IOException ex) {
                LOG.warning("No listener for the sign-out page: " + ex);
            }
        }
        return url.build().toString();
    }

    /**
     * Ends the session at the server: silently over the back channel, else through the browser.
     */
    public void logout(boolean silent) throws Exception {
        if (silent) {
            // Silent logout ends the session at the server with the refresh token and opens no
            // browser; the tokens are cleared afterwards only if no exception was thrown.
            ServerRequest.invokeLogout(deployment, refreshTokenString);
        } else {
            HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(getLogoutDesktopUrl(true)));
            awaitCallback();
        }
        token = null;
        tokenString = null;
        idTokenString = null;
        refreshTokenString = null;
        tokenResponse = null;
    }

    private synchronized void startCallbackServer(String successMessage) throws IOException {
        // A new flow replaces the previous listener, so only the latest redirect URI is served.
        stopCallbackServer();
        CompletableFuture<Map<String, String>> result = new CompletableFuture<>();
        // Binding to port 0 on localhost asks the system for a free port, which is read back below
        // for the redirect URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            // The page is answered before the future completes, so the browser gets its page even
            // as the waiting thread moves on; an error parameter selects the error message.
            answer(exchange, params.containsKey("error") ? messageError : successMessage);
            result.complete(params);
        });
        server.start();
        callbackServer = server;
        callback = result;
        redirectUri = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private synchronized void stopCallbackServer() {
        if (callbackServer != null) {
            callbackServer.stop(0);
            callbackServer = null;
        }
    }

    private Map<String, String> awaitCallback() throws Exception {
        try {
            // The finally block clears the future and stops the listener whether the callback
            // came, timed out or was interrupted, so each listener serves one flow.
            return callback.get(BROWSER_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } finally {
            callback = null;
            stopCallbackServer();
        }
    }

    private void answer(HttpExchange exchange, String message) throws IOException {
        String page = messageHtml ? message : "<html><body>" + message + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The whole page is known in advance, so its exact length is sent with the headers.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> queryParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are dropped, and a repeated name keeps
                // its last value; for example, "code=a%2Fb&state=s" gives code "a/b" and state
                // "s".
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String codeChallenge(String verifier) {
        try {
            // S256 challenge: the SHA-256 hash of the verifier's ASCII bytes, base64url-encoded
            // without padding, so the 32-byte hash becomes 43 characters.
            return base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
