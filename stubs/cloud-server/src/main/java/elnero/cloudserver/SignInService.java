/*
 * Stand-in for the Elnero ID sign-in service, which is not part of this project: the OpenID Connect endpoints of one
 * realm. The authorization page signs in the server's current user at once (no password form); tokens are RS256 JWTs.
 */
package elnero.cloudserver;

import static elnero.cloudserver.CloudServer.CLIENT_ID;

import com.sun.net.httpserver.HttpExchange;
import elnero.cloudserver.CloudServer.HttpError;
import elnero.cloudserver.GraphStoreApi.User;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.representations.RefreshToken;

public class SignInService {

    private record Code(User user, String redirectUri, String challenge) {
    }

    private final String issuer;
    private final GraphStoreApi users;
    final int accessSeconds;
    private final int refreshSeconds;
    private volatile String signInEmail;
    private final KeyPair signingKey;
    private final String kid = UUID.randomUUID().toString();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    SignInService(String issuer, GraphStoreApi users, int accessSeconds, int refreshSeconds, String signInEmail) throws Exception {
        this.issuer = issuer;
        this.users = users;
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
        this.signInEmail = signInEmail;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKey = generator.generateKeyPair();
    }

    /**
     * The user the authorization page signs in from now on.
     */
    public void setSignInUser(String email) {
        signInEmail = email;
    }

    /**
     * Whether a sign-in session of the user is open.
     */
    public boolean hasSession(String email) {
        return sessions.values().stream().anyMatch(user -> user.email.equals(email));
    }

    /**
     * Tokens of a password sign-in, as the token endpoint answers them.
     */
    public Map<String, Object> passwordGrant(String email, String password) throws HttpError {
        User user = users.userByEmail(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw new HttpError(401, "invalid_grant");
        }
        return tokens(user, UUID.randomUUID().toString());
    }

    void handle(HttpExchange exchange, String path) throws Exception {
        Map<String, String> params = CloudServer.params(exchange);
        switch (path) {
            case ".well-known/openid-configuration" -> CloudServer.sendJson(exchange, 200, Map.of(
                    "issuer", issuer,
                    "authorization_endpoint", issuer + "/protocol/openid-connect/auth",
                    "token_endpoint", issuer + "/protocol/openid-connect/token",
                    "jwks_uri", issuer + "/protocol/openid-connect/certs",
                    "end_session_endpoint", issuer + "/protocol/openid-connect/logout",
                    "grant_types_supported", List.of("authorization_code", "refresh_token", "password"),
                    "code_challenge_methods_supported", List.of("S256"),
                    "id_token_signing_alg_values_supported", List.of("RS256")));
            case "protocol/openid-connect/certs" -> CloudServer.sendJson(exchange, 200,
                    Map.of("keys", List.of(JWKBuilder.create().kid(kid).algorithm("RS256").rsa(signingKey.getPublic()))));
            case "protocol/openid-connect/auth" -> authorize(exchange, params);
            case "protocol/openid-connect/token" -> CloudServer.sendJson(exchange, 200, token(params));
            case "protocol/openid-connect/logout" -> logout(exchange, params);
            default -> throw new HttpError(404, "Unknown sign-in path " + path);
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws Exception {
        String redirectUri = params.get("redirect_uri");
        if (!CLIENT_ID.equals(params.get("client_id")) || redirectUri == null) {
            throw new HttpError(400, "Unknown client or no redirect_uri");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Code(users.userByEmail(signInEmail), redirectUri, params.get("code_challenge")));
        CloudServer.redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
    }

    private Map<String, Object> token(Map<String, String> params) throws Exception {
        String grantType = String.valueOf(params.get("grant_type"));
        switch (grantType) {
            case "authorization_code": {
                Code code = codes.remove(String.valueOf(params.get("code")));
                if (code == null || !code.redirectUri.equals(params.get("redirect_uri"))
                        || code.challenge != null && !code.challenge.equals(s256(params.get("code_verifier")))) {
                    throw new HttpError(400, "invalid_grant");
                }
                return tokens(code.user, UUID.randomUUID().toString());
            }
            case "refresh_token": {
                RefreshToken refresh = verify(params.get("refresh_token"), RefreshToken.class, "Refresh");
                User user = sessions.get(refresh.getSessionState());
                if (user == null) {
                    throw new HttpError(400, "invalid_grant: session not active");
                }
                return tokens(user, refresh.getSessionState());
            }
            case "password":
                return passwordGrant(params.get("username"), params.get("password"));
            default:
                throw new HttpError(400, "unsupported_grant_type " + grantType);
        }
    }

    /**
     * A POST with the refresh token ends its session (back channel); a browser GET ends the session of its id_token_hint,
     * else the sign-in user's, and follows the redirect it names.
     */
    private void logout(HttpExchange exchange, Map<String, String> params) throws Exception {
        String token = params.containsKey("refresh_token") ? params.get("refresh_token") : params.get("id_token_hint");
        if (token != null) {
            sessions.remove(verify(token, JsonWebToken.class, null).getOtherClaims().get("session_state"));
        } else {
            sessions.values().removeIf(user -> user.email.equals(signInEmail));
        }
        String redirect = params.getOrDefault("post_logout_redirect_uri", params.get("redirect_uri"));
        if ("POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
        } else if (redirect != null) {
            CloudServer.redirect(exchange, redirect);
        } else {
            CloudServer.sendHtml(exchange, 200, "Signed out", "You are signed out of Elnero ID.");
        }
    }

    private Map<String, Object> tokens(User user, String sessionId) {
        sessions.put(sessionId, user);
        AccessToken access = claims(new AccessToken(), user, sessionId, "Bearer", accessSeconds);
        RefreshToken refresh = new RefreshToken(access);
        refresh.exp(access.getIat() + refreshSeconds);
        IDToken id = claims(new IDToken(), user, sessionId, "ID", accessSeconds);
        id.audience(CLIENT_ID);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", sign(access));
        answer.put("expires_in", accessSeconds);
        answer.put("refresh_expires_in", refreshSeconds);
        answer.put("refresh_token", sign(refresh));
        answer.put("token_type", "Bearer");
        answer.put("id_token", sign(id));
        answer.put("session_state", sessionId);
        answer.put("scope", "openid email");
        return answer;
    }

    private <T extends IDToken> T claims(T token, User user, String sessionId, String type, int lifetime) {
        token.id(UUID.randomUUID().toString()).issuer(issuer).subject(user.id.toString()).type(type).issuedFor(CLIENT_ID).issuedNow();
        token.exp(token.getIat() + lifetime);
        token.setEmail(user.email);
        token.setSessionState(sessionId);
        token.setOtherClaims("elnero_id", user.id.toString());
        return token;
    }

    private String sign(JsonWebToken token) {
        return new JWSBuilder().type("JWT").kid(kid).jsonContent(token).rsa256(signingKey.getPrivate());
    }

    /**
     * The user of a request's bearer token.
     */
    User userOf(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            throw new HttpError(401, "No bearer token");
        }
        AccessToken token = verify(header.substring(7), AccessToken.class, "Bearer");
        User user = users.userById(UUID.fromString(String.valueOf(token.getOtherClaims().get("elnero_id"))));
        if (user == null) {
            throw new HttpError(401, "Unknown user");
        }
        return user;
    }

    private <T extends JsonWebToken> T verify(String token, Class<T> type, String tokenType) throws HttpError {
        try {
            T verified = TokenVerifier.create(token, type).publicKey(signingKey.getPublic())
                    .withChecks(TokenVerifier.IS_ACTIVE).verify().getToken();
            if (tokenType != null && !tokenType.equals(verified.getType())) {
                throw new VerificationException("Token type is " + verified.getType());
            }
            return verified;
        } catch (VerificationException ex) {
            throw new HttpError(401, "Token invalid: " + ex.getMessage());
        }
    }

    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
