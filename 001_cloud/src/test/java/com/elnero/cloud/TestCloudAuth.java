/*
 * A CloudAuth for the tests, registered as a service so that lookups find it. All of its state
 * lives in two static fields that a test sets through use. Init, login, logout and the reset
 * methods do nothing. Logged-in and authorized follow only from whether a token is set. The access
 * token object is parsed from that string on every call.
 */
package com.elnero.cloud;

import org.keycloak.common.VerificationException;
import org.keycloak.TokenVerifier;
import org.keycloak.representations.AccessToken;
import org.openide.util.lookup.ServiceProvider;

/**
 * The CloudAuth of the tests: it answers the graph store URL and the access token a test sets.
 */
@ServiceProvider(service = CloudAuth.class)
public class TestCloudAuth extends CloudAuth {

    /**
     * Static, so every instance found through the lookup sees whatever use last set.
     */
    public static String cloudSyncUrl;
    public static String token;

    public static void use(String syncUrl, String accessToken) {
        cloudSyncUrl = syncUrl;
        token = accessToken;
    }

    @Override
    public void init(boolean showCloudCasesUrl) {
    }

    @Override
    public void login(boolean canResetRetriesForFailedRefresh, boolean useSystemBrowser, boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) {
    }

    @Override
    public void logout(boolean silent) {
    }

    @Override
    public boolean isLoggedOut() {
        // Only a null token counts as logged out; any non-null string counts as logged in, whether
        // or not it parses.
        return token == null;
    }

    @Override
    public void resetLoggedOut() {
    }

    @Override
    public void reset() {
    }

    @Override
    public String getAuthUrl(boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) {
        return null;
    }

    @Override
    public String getLogoutUrl() {
        return null;
    }

    @Override
    public boolean isAuthorized() {
        return token != null;
    }

    @Override
    public String getProblemMessage(boolean log) {
        return null;
    }

    @Override
    public boolean isCloudAuthEnabled() {
        return true;
    }

    @Override
    public void setCloudAuthEnabled(boolean value) {
    }

    @Override
    public String getCloudSyncUrl() {
        return cloudSyncUrl;
    }

    @Override
    public String getCloudSchemaVersion() {
        // Fixed at 2.0.0, the same version as CloudGraphSchemaVersion.SCHEMA_VERSION_2_0_0.
        return "2.0.0";
    }

    @Override
    public String getCloudUiUrl() {
        return null;
    }

    @Override
    public String getCloudCasesUrl() {
        return null;
    }

    @Override
    public String getBrowserGraphUrlPrefix() {
        return null;
    }

    @Override
    public AccessToken getAccessToken() {
        try {
            // getToken only decodes the token, because no verify call is made. A token that cannot
            // be parsed becomes an IllegalStateException, so callers handle no checked exception.
            return token == null ? null : TokenVerifier.create(token, AccessToken.class).getToken();
        } catch (VerificationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getAccessTokenString() {
        return token;
    }
}
