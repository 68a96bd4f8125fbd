/*
 * Manages the desktop client's sign-in against a Keycloak server. It builds a public PKCE client
 * from URLs that a cloud-debug.conf file in the user directory may override, gets tokens either
 * through a browser login or by replaying a refresh token stored in NetBeans preferences, and
 * keeps them fresh with a daemon Timer. init reads the config and then tries the stored token; on
 * failure it either flags a network problem for isAuthorized to retry later, or clears the session
 * and may open the license wizard. authResult and nextTokenExpiration are the shared state: every
 * path that drops the session nulls both, and isAuthorized, login and the timer task all read and
 * rewrite them.
 */
package com.elnero.cloud.ui.auth;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.crypto.CloudGraphKeystore;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.licensing.json.ElneroIdProductRestrictions;
import com.paterva.elnero.licensing.mode.A;
import com.paterva.elnero.licensing.ui.LicenseWizardDisplayer;
import com.paterva.elnero.licensing.ui.product.ProductSelectionResult;
import com.paterva.elnero.licensing.ui.wizard.LicenseWizard;
import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.StringUtilities;
import com.paterva.elnero.util.Version;
import com.paterva.elnero.util.http.HttpNotifier;
import com.paterva.elnero.util.http.ProxyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.keycloak.adapters.HttpClientAdapterException;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.RefreshToken;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.keycloak.util.TokenUtil;
import org.openide.modules.Places;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

/**
 * Registered in the NetBeans lookup under CloudAuth, so code that looks up CloudAuth receives an
 * instance of this class.
 */
@ServiceProvider(service = CloudAuth.class)
public class DefaultCloudAuth extends CloudAuth {

    /**
     * Defaults are read once, when the class loads; the matching instance fields start from them
     * and readCloudDebugConfig may replace them.
     */
    private static final String CLOUD_SYNC_URL = ElneroUrl.getCurrent().getCloudSync();
    private static final String CLOUD_UI_URL = ElneroUrl.getCurrent().getGotoVaultUi();
    private static final String CLOUD_CASES_URL = ElneroUrl.getCurrent().getGotoVaultCases();
    private static final String CLOUD_CASES_TEXT = ElneroUrl.getCurrent().getGotoVaultCasesText();
    private static final String BROWSER_GRAPH_URL_PREFIX = ElneroUrl.getCurrent().getGotoBrowserGraphPrefix();
    private static final String KEYCLOAK_ISSUER_URL_PREFIX = ElneroUrl.getCurrent().getAuthIssuerPrefix();
    private static final String KEYCLOAK_REALM = ElneroUrl.getCurrent().getAuthRealm();
    private static final String KEYCLOAK_CLIENT_ID = ElneroUrl.getCurrent().getAuthClientId();

    /**
     * Preferences key that keeps the refresh token string between runs. An empty value counts as
     * no token, and logout removes the key.
     */
    private static final String PREF_REFRESH_TOKEN = "elnero.auth.refresh.token";
    /**
     * Subtracted from the token lifetime so the refresh fires before expiry. For example,
     * expiresIn 300 gives a delay of min(3600, 300 - 90) = 210 seconds.
     */
    private static final int REFRESH_BUFFER_SECONDS = 90;
    private static final Logger LOG = Logger.getLogger(DefaultCloudAuth.class.getName());

    /**
     * Per-instance copies of the URLs and Keycloak settings. readCloudDebugConfig rewrites them,
     * and createKeycloakClient uses them.
     */
    private String cloudSyncUrl = CLOUD_SYNC_URL;
    private String cloudUiUrl = CLOUD_UI_URL;
    private String cloudCasesUrl = CLOUD_CASES_URL;
    private String cloudCasesText = CLOUD_CASES_TEXT;
    private String browserGraphUrlPrefix = BROWSER_GRAPH_URL_PREFIX;
    private String keycloakIssuerUrlPrefix = KEYCLOAK_ISSUER_URL_PREFIX;
    private String keycloakRealm = KEYCLOAK_REALM;
    private String keycloakClientId = KEYCLOAK_CLIENT_ID;

    /**
     * Only one of the three ways isCloudAuthEnabled can return true.
     */
    private boolean cloudAuthEnabled = false;
    /**
     * Set to true only by logout and cleared only by resetLoggedOut.
     */
    private boolean loggedOut = false;

    /**
     * The current Keycloak client together with its token response; null means there is no
     * session. getAccessToken, getAccessTokenString and getExpiresIn dereference it without a
     * check, so callers must test it first.
     */
    private CloudAuthKeycloakInstalled authResult;

    /**
     * The instant after which isAuthorized treats the session as due for a refresh. It is either
     * now plus getExpiresIn, or the earlier exp claim of the two tokens.
     */
    private Instant nextTokenExpiration;
    /**
     * Upper bound, in seconds, on the delay before a scheduled refresh. Defaults to one hour and
     * can be overridden by token-refresh-seconds in the debug config.
     */
    private int refreshSeconds = 60*60;
    /**
     * Set by loadRefreshToken when a startup refresh failed for what looked like a network reason.
     * While it is set and the session is empty, isAuthorized retries loadRefreshToken and clears
     * the flag once a session exists.
     */
    private boolean commsIssueOnRefresh = false;

    /**
     * Holds at most one pending refresh, because every scheduleRefresh cancels the previous timer
     * before creating a new one.
     */
    private Timer timer;

    @Override
    public void init(boolean showCloudCasesUrl) {
        // The config is read first so that refreshSeconds is in place before loadRefreshToken
        // schedules the first refresh.
        readCloudDebugConfig();
        loadRefreshToken(showCloudCasesUrl);
        ProxyUtils.addPreferenceChangeListener(new ProxySettingsListener());
    }

    @Override
    public void setCloudAuthEnabled(boolean cloudAuthEnabled) {
        this.cloudAuthEnabled = cloudAuthEnabled;
    }

    @Override
    public boolean isCloudAuthEnabled() {
        // Any of three sources enables cloud auth; the license mode is consulted only when the
        // flag is off and this is not a beta build.
        boolean isCloudAuth = cloudAuthEnabled || Version.getCurrent().isBetaBuild();
        if (!isCloudAuth) {
            A licenseMode = LicenseManager.A().A(false);
            isCloudAuth = ElneroIdProductRestrictions.isInBeta(licenseMode);
        }
        return isCloudAuth;
    }

    @Override
    public boolean isLoggedOut() {
        return loggedOut;
    }

    @Override
    public void resetLoggedOut() {
        loggedOut = false;
    }

    /**
     * The cloud-schema-version of the cloud debug config, else the newest version this code writes.
     */
    @Override
    public String getCloudSchemaVersion() {
        String version = ExternalCloudConfig.getDefault().getCloudSchemaVersion();
        return version != null ? version : CloudGraphSchemaVersion.SCHEMA_VERSION_2_0_0.toString();
    }

    public String getCloudSyncUrl() {
        return this.cloudSyncUrl;
    }

    public String getCloudUiUrl() {
        return this.cloudUiUrl;
    }

    @Override
    public String getCloudCasesUrl() {
        return this.cloudCasesUrl;
    }

    @Override
    public String getBrowserGraphUrlPrefix() {
        return this.browserGraphUrlPrefix;
    }

    @Override
    public boolean isAuthorized() {
        // Logs token details only when FINEST is enabled; the returned text is discarded here.
        printTokenSpecs(false);
        // This snapshot is taken before any refresh below runs. If the network-retry branch
        // restores a session, this call still returns false, and only a later call reports true.
        boolean authorized = authResult != null && nextTokenExpiration != null && getAccessToken() != null;
        if (authorized) {
            // Once the cached expiry has passed, it is recomputed from the token claims as
            // min(access exp, refresh exp). If that has passed too, the refresh exp alone is used,
            // so an expired access token with a live refresh token still yields a future instant.
            if (!Instant.now().isBefore(nextTokenExpiration)) {
                LOG.log(Level.WARNING, "isAuthorized false: " + getProblemMessage(true));

                RefreshToken refreshToken = getRefreshToken();
                // If the refresh token cannot be parsed, getRefreshToken returns null and the
                // helper falls back to now plus getExpiresIn.
                nextTokenExpiration = getNextTokenExpirationInstant(refreshToken, true);
                if (!Instant.now().isBefore(nextTokenExpiration)) {
                    LOG.log(Level.INFO, "Checking next token expiration of refresh token only");
                    nextTokenExpiration = getNextTokenExpirationInstant(refreshToken, false);
                }
                if (Instant.now().isBefore(nextTokenExpiration)) {
                    //access token expired - we must refresh
                    if (!getAccessToken().isActive()) {
                        LOG.log(Level.INFO, "Access isActive: false; Refresh exp: {0}", nextTokenExpiration); //NOI18N
                        if (LicenseManager.J()) {
                            loadRefreshToken(false);
                        }
                    }
                }
            }
        } else if (commsIssueOnRefresh && authResult == null && nextTokenExpiration == null && LicenseManager.J()) {
            LOG.log(Level.INFO, "Network was down - trying to refresh token");
            loadRefreshToken(false);
            if (authResult != null && nextTokenExpiration != null) {
                commsIssueOnRefresh = false;
            }
        }
        // Every condition is checked again because loadRefreshToken may have replaced or nulled
        // authResult above. The null tests come before getAccessToken so it is never called on a
        // null client.
        return authorized && authResult != null && nextTokenExpiration != null
                && Instant.now().isBefore(nextTokenExpiration) && getAccessToken().isActive();
    }

    @Override
    public String getProblemMessage(boolean log) {
        // Returns the summary built by printTokenSpecs, which is empty when there is no session or
        // logging is off.
        return printTokenSpecs(log);
    }

    /**
     * Throws NullPointerException when there is no session; isAuthorized and printTokenSpecs check
     * authResult before calling it.
     */
    public AccessToken getAccessToken() {
        return authResult.getToken();
    }

    public String getAccessTokenString() {
        return authResult.getTokenString();
    }

    public void login(boolean canResetRetriesForFailedRefresh, boolean useSystemBrowser,
            boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) throws Exception {
        // No-op when already authorized; isAuthorized may itself have refreshed the session.
        if (isAuthorized()) {
            return;
        }
        boolean refreshSuccess = false;
        // The retry budget comes from CloudAuth constants and is passed down to every refresh that
        // this login schedules.
        int retriesForFailedRefresh = canResetRetriesForFailedRefresh ? TWO_REFRESH_RETRIES : NO_REFRESH_RETRIES;
        // A silent refresh is tried only when an earlier expiry is known and has passed; otherwise
        // login goes straight to the browser.
        if (nextTokenExpiration != null && Instant.now().isAfter(nextTokenExpiration)) {
            refreshSuccess = tryRefreshAccessToken(canResetRetriesForFailedRefresh, retriesForFailedRefresh);
        }
        if (!refreshSuccess) {
            loginToKeycloakWithBrowser(canResetRetriesForFailedRefresh, retriesForFailedRefresh, useSystemBrowser,
                    showCloudCasesUrl, enforceReAuthentication, showOrgSelection);
            // Computed from the new token response, so it is now plus the smaller of the two
            // expiries.
            nextTokenExpiration = getNextTokenExpiration();
        }
    }

    /**
     * The timer is cancelled first so a pending refresh cannot revive the session during logout.
     * The finally block clears all session state even when the server logout throws, and that
     * exception is then rethrown to the caller.
     */
    public void logout(boolean silent) throws Exception {
        LOG.log(Level.INFO, "Logging out from Elnero ID. silent = {0}", silent);
        if (authResult == null) {    //not logged in
            LOG.log(Level.WARNING, "Elnero is not logged in yet!");    //NOI18N
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            authResult.logout(silent);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "logout(silent=" + silent + ") caused an error", e);
            throw e;
        } finally {
            LOG.info("Cleanup auth after logout");
            authResult = null;
            nextTokenExpiration = null;
            loggedOut = true;
            // Removing the stored token stops the next init from replaying it; the cloud graph
            // keystore is reset along with it.
            NbPreferences.forModule(getClass()).remove(PREF_REFRESH_TOKEN);
            CloudGraphKeystore.getDefault().reset();
        }
    }

    /**
     * Refreshes the existing client with the token from preferences rather than its in-memory one.
     * It does not reschedule the timer or update nextTokenExpiration, and it does nothing when
     * there is no session or no stored token.
     */
    public void reset() throws Exception {
        if (authResult != null) {
            String refreshToken = NbPreferences.forModule(getClass()).get(PREF_REFRESH_TOKEN, ""); //NOI18N
            LOG.log(Level.FINE, "Loaded refresh token (present: {0})", !StringUtilities.isNullOrEmpty(refreshToken)); //NOI18N
            if (!StringUtilities.isNullOrEmpty(refreshToken)) {
                LOG.info("Refreshing access token");
                authResult.refreshToken(refreshToken);
                LOG.info("Access token refreshed");
            }
        }
    }

    /**
     * Replaces authResult with a fresh client as a side effect. A later login with
     * useSystemBrowser false reuses this same client, because loginToKeycloak builds a new one
     * only when none exists. Any exception is logged and null is returned.
     */
    public String getAuthUrl(boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) {
        String authUrl = null;
        try {
            authResult = createKeycloakClient(showCloudCasesUrl);
            authUrl = authResult.getLoginDesktopUrl(enforceReAuthentication, showOrgSelection);
        } catch (Exception ex) {
            NormalException.logStackTrace(ex);
        }
        return authUrl;
    }

    /**
     * Returns null when there is no session; the false argument is passed unchanged to the client.
     */
    public String getLogoutUrl() {
        if (authResult == null) {
            return null;
        }
        return authResult.getLogoutDesktopUrl(false);
    }

    /**
     * Reads the refresh token from the current client and schedules nothing when it is missing or
     * expiresInSeconds is zero or negative.
     */
    private void scheduleRefresh(long expiresInSeconds, boolean canResetRetriesForFailedRefresh, int retriesForFailedRefresh) {
        String refreshToken = authResult.getRefreshToken();
        if (StringUtilities.isNullOrEmpty(refreshToken) || expiresInSeconds <= 0) {
            return;
        }
        scheduleRefresh(refreshToken, expiresInSeconds, canResetRetriesForFailedRefresh, retriesForFailedRefresh);
    }

    private void scheduleRefresh(String refreshToken, long expiresInSeconds, boolean canResetRetriesForFailedRefresh, int retriesForFailedRefresh) {
        if (refreshToken != null && expiresInSeconds > 0) {
            // Example: expiresIn 1800 with the default bound gives min(3600, 1710) = 1710 s. The
            // 120 s retry delay gives min(3600, 30) = 30 s. Any expiresIn below 90 makes the delay
            // negative, and the Math.max below then fires the task after 1 ms.
            long delaySeconds = Math.min(refreshSeconds, expiresInSeconds - REFRESH_BUFFER_SECONDS);

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A daemon thread, so a pending refresh does not keep the application alive.
            timer = new Timer("Token Refresh", true);
            timer.schedule(new TimerTask() {
                final boolean localCanResetRetriesForFailedRefresh = canResetRetriesForFailedRefresh;
                final int localRetries = retriesForFailedRefresh;

                @Override
                public void run() {
                    // Runs on the timer thread. On success, refreshAccessToken has already
                    // scheduled the next refresh. On a network failure with retries left,
                    // tryRefreshAccessToken has already scheduled a retry.
                    boolean refreshSuccess = tryRefreshAccessToken(localCanResetRetriesForFailedRefresh, localRetries);
                    // Final handling happens only on success or when no retries remain. A failure
                    // while retries remain does nothing more here, whether or not a retry was
                    // scheduled.
                    if (refreshSuccess || localRetries <= 0) {
                        boolean elneroReachable = true;
                        if (!refreshSuccess) {
                            // A permanently failed refresh clears the session only when
                            // LicenseManager.J() is true; otherwise the old session is kept.
                            elneroReachable = LicenseManager.J();
                            if (elneroReachable) {
                                authResult = null;
                                nextTokenExpiration = null;
                            }
                        }
                        // Stores the current refresh token, or an empty string when the session
                        // was just cleared, so the next start does not replay a dead token.
                        saveRefreshToken();
                        A licenseMode = LicenseManager.A().A(false);
                        boolean elneroIdOnlineActivated = licenseMode.U() && !licenseMode.S();
                        // The same license-mode test as in loadRefreshToken decides whether the
                        // wizard opens after a permanent failure.
                        if (!refreshSuccess && elneroReachable && (elneroIdOnlineActivated || licenseMode.L())) {
                            redoLogin();
                        }
                    }
                }
            }, Math.max(1, delaySeconds * 1000));
        }
    }

    /**
     * Returns true only when the refresh succeeds. It returns false when there is no client or on
     * any exception; only failures classed as network problems schedule a retry.
     */
    private boolean tryRefreshAccessToken(boolean canResetRetriesForFailedRefresh, int retriesForFailedRefresh) {
        if (authResult != null) {
            try {
                refreshAccessToken(canResetRetriesForFailedRefresh);
                nextTokenExpiration = getNextTokenExpiration();
                return true;
            } catch (Exception ex) {
                String msg = ex.getMessage();
                // Matching on message text catches network errors that arrive wrapped in exception
                // types not listed below.
                boolean validCommsIssue = !StringUtilities.isNullOrEmpty(msg) && (msg.contains("timed out") || msg.contains("Connection reset"));
                validCommsIssue = validCommsIssue || !StringUtilities.isNullOrEmpty(msg) && msg.contains("Unable to tunnel through proxy. Proxy returns");
                validCommsIssue = validCommsIssue || ((ex instanceof SSLHandshakeException) && !StringUtilities.isNullOrEmpty(msg) && msg.contains("PKIX path building failed"));
                validCommsIssue = validCommsIssue || (ex instanceof UnknownHostException || ex instanceof SocketTimeoutException || ex instanceof SocketException);

                LOG.log(Level.WARNING, "Token could not be refreshed: {0} - {1}", new Object[]{ex.getClass(), msg}); //NOI18N
                // Each network failure schedules a new attempt 120 s later with one fewer retry.
                // Example: retries 2 schedules a task with 1, and if that fails, one with 0; the
                // task with 0 then runs the final handling in scheduleRefresh.
                if (retriesForFailedRefresh > 0 && validCommsIssue) {
                    LOG.log(Level.WARNING, "Scheduling token refresh"); //NOI18N
                    scheduleRefresh(2* 60, canResetRetriesForFailedRefresh, retriesForFailedRefresh - 1);
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Refreshes using the client's own token. The next refresh gets a full retry budget again when
     * allowed, so earlier failed attempts do not carry over after a success.
     */
    private void refreshAccessToken(boolean canResetRetriesForFailedRefresh) throws Exception {
        authResult.refreshToken();
        LOG.info("Access token refreshed");    //NOI18N
        if (canResetRetriesForFailedRefresh) {
            scheduleRefresh(getExpiresIn(), true, TWO_REFRESH_RETRIES);
        } else {
            scheduleRefresh(getExpiresIn(), false, NO_REFRESH_RETRIES);
        }
    }

    private void loginToKeycloakWithBrowser(boolean canResetRetriesForFailedRefresh, int retriesForFailedRefresh,
            boolean useSystemBrowser, boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) throws Exception {
        // The old client is kept so loginToKeycloak can reuse it. authResult stays null for the
        // whole login and remains null if the login throws.
        CloudAuthKeycloakInstalled previousAuthResult = authResult;
        if (authResult != null) {
            authResult = null;
        }
        authResult = loginToKeycloak(previousAuthResult, useSystemBrowser, showCloudCasesUrl, enforceReAuthentication, showOrgSelection);
        String accessToken = authResult.getTokenString();
        // The refresh token is saved before the access token is checked, so a login that returns
        // no access token still overwrites the stored value.
        saveRefreshToken();
        if (!StringUtilities.isNullOrEmpty(accessToken)) {
            LOG.info("Received access token");    //NOI18N
            scheduleRefresh(getExpiresIn(), canResetRetriesForFailedRefresh, retriesForFailedRefresh);
        } else {
            LOG.severe("Did not receive access token"); //NOI18N
        }
    }

    private CloudAuthKeycloakInstalled loginToKeycloak(CloudAuthKeycloakInstalled keycloak,
            boolean useSystemBrowser, boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection) throws Exception {
        // A new client is built when there is none to reuse or when the system browser is chosen;
        // otherwise the existing client, for example one from getAuthUrl, performs the login.
        if (keycloak == null || useSystemBrowser) {
            keycloak = createKeycloakClient(showCloudCasesUrl);
        }
        keycloak.loginDesktop(useSystemBrowser, enforceReAuthentication, showOrgSelection);
        return keycloak;
    }

    private void saveRefreshToken() {
        // With no session, an empty string is stored, which loadRefreshToken treats as no token.
        String refreshToken = "";
        if (authResult != null) {
            refreshToken = authResult.getRefreshToken();
        }
        LOG.log(Level.FINE, "Saving refresh token (present: {0})", !StringUtilities.isNullOrEmpty(refreshToken));    //NOI18N
        NbPreferences.forModule(getClass()).put(PREF_REFRESH_TOKEN, refreshToken);
    }

    /**
     * Startup path. It replays the stored refresh token on a new client. With no stored token, it
     * may open the license wizard. On failure it sorts the exception into a network problem, which
     * sets commsIssueOnRefresh, or a permanent one; either way the session ends up null.
     */
    private void loadRefreshToken(boolean showCloudCasesUrl) {
        try {
            String refreshToken = NbPreferences.forModule(getClass()).get(PREF_REFRESH_TOKEN, ""); //NOI18N
            LOG.log(Level.FINE, "Loaded refresh token (present: {0})", !StringUtilities.isNullOrEmpty(refreshToken)); //NOI18N
            if (!StringUtilities.isNullOrEmpty(refreshToken)) {
                LOG.info("Refreshing access token");
                authResult = createKeycloakClient(showCloudCasesUrl);
                // Eight-second timeouts are set only around this one refresh so an unreachable
                // server fails fast at startup. They are reset to -1 afterwards on success and in
                // both catch blocks.
                setKeycloakTimeout();
                authResult.refreshToken(refreshToken);
                LOG.info("Access token refreshed");    //NOI18N
                resetKeycloakTimeout();
                // Both the timer and nextTokenExpiration are derived from the token response just
                // received.
                scheduleRefresh(getExpiresIn(), true, TWO_REFRESH_RETRIES);
                nextTokenExpiration = getNextTokenExpiration();

            } else {
                // No stored token: the wizard opens only for the license modes that redoLogin also
                // handles.
                A licenseMode = LicenseManager.A().A(false);
                boolean elneroIdOnlineActivated = licenseMode.U() && !licenseMode.S();
                if (elneroIdOnlineActivated || licenseMode.L()) {
                    redoLogin();
                }
            }
        } catch (ServerRequest.HttpFailure ex) {
            resetKeycloakTimeout();
            redoLogin(ex);
        } catch (Exception ex) {
            resetKeycloakTimeout();

            boolean testReachable = false;
            boolean proxyIssue = false;
            // A NullPointerException during the startup refresh is logged here as the network
            // being down.
            if (ex instanceof NullPointerException) {
                LOG.log(Level.INFO, "Network down on startup"); //NOI18N
                testReachable = true;
            } else if (ex instanceof SocketTimeoutException || ex instanceof HttpClientAdapterException) {
                LOG.log(Level.INFO, "Network down");    //NOI18N
                testReachable = true;
            } else if (ex instanceof NoHttpResponseException) {
                LOG.log(Level.INFO, "NoHttpResponseException");    //NOI18N
                proxyIssue = true;
            }

            // NoHttpResponseException always counts as a network problem. Timeouts, adapter errors
            // and NullPointerException count only when the token URL is missing or
            // LicenseManager.J() is false. Anything else is treated as a permanent failure.
            if (proxyIssue || (testReachable && (!isKeycloakReachable() || !LicenseManager.J()))) {
                commsIssueOnRefresh = true;
            }

            // The session is cleared in every error case, which is what lets the network-retry
            // branch in isAuthorized match later.
            authResult = null;
            nextTokenExpiration = null;
            if (commsIssueOnRefresh) {
                // Network problems go only to the log, while other failures go to the platform's
                // exception reporter.
                NormalException.logStackTrace(ex);
            } else {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Changes the timeouts only when both are -1, the value resetKeycloakTimeout writes back, and
     * then sets both to 8000 ms.
     */
    private void setKeycloakTimeout() {
        if (authResult != null && authResult.getDeployment() != null && authResult.getDeployment().getAdapterConfig() != null) {
            AdapterConfig adapterConfig = authResult.getDeployment().getAdapterConfig();
            long connectionTimeout = adapterConfig.getConnectionTimeout();
            long socketTimeout = adapterConfig.getSocketTimeout();
            if (connectionTimeout == -1 && socketTimeout == -1) {
                adapterConfig.setConnectionTimeout(8000);
                adapterConfig.setSocketTimeout(8000);
            }
        }
    }

    /**
     * Writes -1 to both timeouts unconditionally, whatever values they held before
     * setKeycloakTimeout.
     */
    private void resetKeycloakTimeout() {
        if (authResult != null && authResult.getDeployment() != null && authResult.getDeployment().getAdapterConfig() != null) {
            AdapterConfig adapterConfig = authResult.getDeployment().getAdapterConfig();
            adapterConfig.setConnectionTimeout(-1);
            adapterConfig.setSocketTimeout(-1);
        }
    }

    /**
     * When a preference key starting with proxy or useProxy changes, the current client's adapter
     * config is pointed at the new proxy URL. An empty proxy URL leaves the old setting in place,
     * and nothing happens when there is no session.
     */
    private class ProxySettingsListener implements PreferenceChangeListener {

        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            if (evt.getKey().startsWith("proxy") || evt.getKey().startsWith("useProxy")) { //NOI18N
                if (authResult != null && authResult.getDeployment() != null && authResult.getDeployment().getAdapterConfig() != null) {
                    AdapterConfig adapterConfig = authResult.getDeployment().getAdapterConfig();
                    String proxyUrl = ProxyUtils.getProxyUrl(keycloakIssuerUrlPrefix);
                    if (!StringUtilities.isNullOrEmpty(proxyUrl)) {
                        adapterConfig.setProxyUrl(proxyUrl);
                        HttpClient client = authResult.getDeployment().getClient();
                        boolean reset = client instanceof CloseableHttpClient;
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the deployment has no token URL, and in that case shows the
     * configured proxy URL, if any, through HttpNotifier. It returns true when there is no client
     * or when the check throws.
     */
    private boolean isKeycloakReachable() {
        boolean reachable = true;
        if (authResult != null && authResult.getDeployment() != null && authResult.getDeployment().getAdapterConfig() != null) {
            try {
                String tokenUrl = authResult.getDeployment().getTokenUrl();
                if (tokenUrl == null) {
                    reachable = false;
                    AdapterConfig adapterConfig = authResult.getDeployment().getAdapterConfig();
                    String proxyUrl = adapterConfig.getProxyUrl();
                    if (!StringUtilities.isNullOrEmpty(proxyUrl)) {
                        HttpNotifier notifier = HttpNotifier.getDefault();
                        notifier.show(proxyUrl);
                    }
                }
            } catch (Exception e) {
            }
        }
        return reachable;
    }

    private void redoLogin() {
        redoLogin(true);
    }

    private void redoLogin(ServerRequest.HttpFailure ex) {
        // Only a 400 status opens the license wizard; other statuses just clear the session.
        redoLogin(ex.getStatus() == 400);
    }

    /**
     * Always clears the session first. The wizard opens with RUN_CE when L() is true, or with
     * ACTIVATE_GATEWAY_ELNERO_ID when U() is true and S() is false; errors are printed, not
     * thrown.
     */
    private void redoLogin(boolean showWizard) {
        authResult = null;
        nextTokenExpiration = null;
        if (showWizard) {
            try {
                LicenseManager licMan = LicenseManager.A();
                A licenseMode = licMan.A(false);
                if (licenseMode.L()) {
                    LicenseWizard.setProductSelectionResult(ProductSelectionResult.RUN_CE);
                    LicenseWizardDisplayer.getDefault().run();
                } else if (licenseMode.U() && !licenseMode.S()) {
                    LicenseWizard.setProductSelectionResult(ProductSelectionResult.ACTIVATE_GATEWAY_ELNERO_ID);
                    LicenseWizardDisplayer.getDefault().run();
                }
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Called from init and from every createKeycloakClient, so edits to the file apply to the next
     * client built. With the file present, absent keys fall back to the class defaults. With the
     * file missing, the fields keep their current values. refreshSeconds keeps its previous value
     * when its key is absent or does not parse.
     */
    private void readCloudDebugConfig() {
        File configFile = new File(Places.getUserDirectory(), "etc/cloud-debug.conf");
        try (FileInputStream in = new FileInputStream(configFile)) {
            Properties properties = new Properties();
            properties.load(in);
            cloudSyncUrl = properties.getProperty("cloud-sync-url", CLOUD_SYNC_URL).trim();
            cloudUiUrl = properties.getProperty("cloud-ui-url", CLOUD_UI_URL).trim();
            cloudCasesUrl = properties.getProperty("cloud-cases-url", CLOUD_CASES_URL).trim();
            cloudCasesText = properties.getProperty("cloud-cases-text", CLOUD_CASES_TEXT).trim();
            browserGraphUrlPrefix = properties.getProperty("browser-graph-url-prefix", BROWSER_GRAPH_URL_PREFIX).trim();
            keycloakIssuerUrlPrefix = properties.getProperty("keycloak-issuer-url-prefix", KEYCLOAK_ISSUER_URL_PREFIX).trim();
            keycloakRealm = properties.getProperty("keycloak-realm", KEYCLOAK_REALM).trim();
            keycloakClientId = properties.getProperty("keycloak-client-id", KEYCLOAK_CLIENT_ID).trim();
            
            // Fetch the refresh seconds and update if not null/empty
            String refreshSecondsStr = properties.getProperty("token-refresh-seconds", "").trim();
            if (!StringUtilities.isNullOrEmpty(refreshSecondsStr)) {
                try {
                    refreshSeconds = Integer.parseInt(refreshSecondsStr);
                } catch (NumberFormatException ex) {
                    LOG.log(Level.SEVERE, "Failed to parse token refresh seconds: {0}", refreshSecondsStr); //NOI18N
                }
            }
        } catch (FileNotFoundException ex) {
            LOG.log(Level.FINE, "Cannot open Cloud Debug config file", ex);     //NOI18N
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error opening Cloud Debug config file", ex);     //NOI18N
        }
    }

    private CloudAuthKeycloakInstalled createKeycloakClient(boolean showCloudCasesUrl) throws Exception {
        // Re-reading the config here makes each new client use the latest overrides.
        readCloudDebugConfig();

        // Configured as a public client using PKCE and resource role mappings, with the trust
        // manager left enabled.
        AdapterConfig adapterConfig = new AdapterConfig();
        adapterConfig.setRealm(keycloakRealm);
        adapterConfig.setAuthServerUrl(keycloakIssuerUrlPrefix);
        adapterConfig.setResource(keycloakClientId);
        adapterConfig.setPublicClient(true);
        adapterConfig.setUseResourceRoleMappings(true);
        adapterConfig.setPkce(true);
        adapterConfig.setDisableTrustManager(false);
        // A proxy URL is applied only when ProxyUtils returns a non-empty one for the issuer URL.
        String proxyUrl = ProxyUtils.getProxyUrl(keycloakIssuerUrlPrefix);
        if (!StringUtilities.isNullOrEmpty(proxyUrl)) {
            adapterConfig.setProxyUrl(proxyUrl);
        }

        KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(adapterConfig);
        CloudAuthKeycloakInstalled keycloak = new CloudAuthKeycloakInstalled(deployment);
        keycloak.setIsMessageHTML(true);

        // The success page includes the cases link only when showCloudCasesUrl is true.
        String successHtml = CloudAuthHtmlUtil.getAuthenticationCompleteHtml(showCloudCasesUrl, cloudCasesUrl, cloudCasesText);
        keycloak.setMessageLoginSuccess(successHtml);

        String logoutSuccessHtml = CloudAuthHtmlUtil.getLogoutCompleteHtml();
        keycloak.setMessageLogoutSuccess(logoutSuccessHtml);

        String errorHtml = CloudAuthHtmlUtil.getBrowserErrorHtml();
        keycloak.setMessageError(errorHtml);

        keycloak.setLocale(Locale.ENGLISH);
        return keycloak;
    }

    /**
     * Returns null when the token string cannot be parsed; getNextTokenExpirationInstant then
     * falls back to the relative expiry.
     */
    private RefreshToken getRefreshToken() {
        try {
            return TokenUtil.getRefreshToken(authResult.getRefreshToken());
        } catch (Exception ex) {
            NormalException.logStackTrace(ex);
            return null;
        }
    }

    /**
     * exp claims are in seconds and are multiplied by 1000 to get Date milliseconds. Example:
     * access exp 600 and refresh exp 900 give 600000 ms. With checkAccessToken false,
     * Long.MAX_VALUE never wins the min, so the refresh exp is used. Any exception, including a
     * null refreshToken, falls back to now plus getExpiresIn.
     */
    private Instant getNextTokenExpirationInstant(RefreshToken refreshToken, boolean checkAccessToken) {
        try {
            Long accessTokenExp = checkAccessToken ? getAccessToken().getExp() * 1000 : Long.MAX_VALUE;
            return new Date(Math.min(accessTokenExp, refreshToken.getExp() * 1000)).toInstant();
        } catch (Exception ex) {
            NormalException.logStackTrace(ex);
            return getNextTokenExpiration();
        }
    }

    private Instant getNextTokenExpiration() {
        // Measured from the moment of the call, not from when the tokens were issued.
        return Instant.now().plus(getExpiresIn(), ChronoUnit.SECONDS);
    }

    /*
     *   Returns the seconds until the earlier of the access and refresh token expiry
     */
    private long getExpiresIn() {
        // Example: expiresIn 300 and refreshExpiresIn 1800 give 300.
        return Math.min(authResult.getTokenResponse().getExpiresIn(),
                authResult.getTokenResponse().getRefreshExpiresIn());
    }

    /**
     * Builds a short summary and FINEST log lines only when logging is forced or FINEST is
     * enabled; otherwise it returns an empty string. Email and raw token strings are logged only
     * on dev builds.
     */
    private String printTokenSpecs(boolean forceLog) {
        if (!forceLog) {
            forceLog = isDebugging();
        }
        String msg = "";
        if (forceLog && authResult != null && getAccessToken() != null) {
            LOG.log(Level.FINEST, "============"); //NOI18N
            LOG.log(Level.FINEST, "System UNIX time"); //NOI18N
            long currentMillis = System.currentTimeMillis();
            LOG.log(Level.FINEST, "  date: {0}: {1}", new Object[]{currentMillis, new Date(currentMillis)}); //NOI18N
            msg += "System UNIX time: " + currentMillis;   //NOI18N

            LOG.log(Level.FINEST, "-------------"); //NOI18N
            LOG.log(Level.FINEST, "Access Token"); //NOI18N
            Long exp = getAccessToken().getExp();
            LOG.log(Level.FINEST, "  exp (expiry time): {0}: {1}", new Object[]{exp, new Date(exp * 1000)}); //NOI18N
            msg += "; Access exp: " + (exp * 1000); //NOI18N
            Long iat = getAccessToken().getIat();
            LOG.log(Level.FINEST, "  iat (issued at): {0}: {1}", new Object[]{iat, new Date(iat * 1000)}); //NOI18N
            Long authTime = getAccessToken().getAuth_time();
            LOG.log(Level.FINEST, "  auth_time: {0}: {1}", new Object[]{authTime, new Date(authTime * 1000)}); //NOI18N
            LOG.log(Level.FINEST, "  aud (audience): {0}", getAccessToken().getAudience()); //NOI18N

            Long nbf = getAccessToken().getNbf();
            LOG.log(Level.FINEST, "  notBefore: {0}", nbf); //NOI18N
            // Lifespan counts from notBefore when present, else from issued-at; for example, exp
            // 900 and iat 600 give 300 s, logged as 5 minutes.
            Long lifespanSeconds = (nbf == null) ? (getAccessToken().getExp() - getAccessToken().getIat())
                    : (getAccessToken().getExp() - nbf);
            LOG.log(Level.FINEST, "  access token lifespan (seconds): {0}", lifespanSeconds);
            LOG.log(Level.FINEST, "  access token lifespan (minutes): {0}", lifespanSeconds / 60);
            LOG.log(Level.FINEST, "  access token expires in minutes: {0}", authResult.getTokenResponse().getExpiresIn() / 60);
            if (isDevDebugging()) {
                LOG.log(Level.FINEST, "  email: {0}", getAccessToken().getEmail()); //NOI18N
                LOG.log(Level.FINEST, "  azp (Authorized Parties): {0}", getAccessToken().getIssuedFor()); //NOI18N
            }
            LOG.log(Level.FINEST, "  active: {0}", getAccessToken().isActive()); //NOI18N
            msg += ", active: " + getAccessToken().isActive(); //NOI18N
            LOG.log(Level.FINEST, "  isExpired: {0}", getAccessToken().isExpired()); //NOI18N
            msg += ", isExpired: " + getAccessToken().isExpired(); //NOI18N
            if (isDevDebugging()) {
                LOG.log(Level.FINEST, "  access token string : {0}", getAccessTokenString()); //NOI18N
            }

            LOG.log(Level.FINEST, "-------------"); //NOI18N
            LOG.log(Level.FINEST, "Refresh Token"); //NOI18N
            String refreshTokenString = authResult.getRefreshToken();
            try {
                RefreshToken refreshToken = TokenUtil.getRefreshToken(refreshTokenString);
                exp = refreshToken.getExp();
                LOG.log(Level.FINEST, "  exp (expiry time): {0}: {1}", new Object[]{exp, new Date(exp * 1000)}); //NOI18N
                msg += "; Refresh exp: " + (exp * 1000); //NOI18N
                iat = refreshToken.getIat();
                LOG.log(Level.FINEST, "  iat (issued at): {0}: {1}", new Object[]{iat, new Date(iat * 1000)}); //NOI18N

                nbf = refreshToken.getNbf();
                LOG.log(Level.FINEST, "  notBefore: {0}", nbf); //NOI18N
                lifespanSeconds = (nbf == null) ? (refreshToken.getExp() - refreshToken.getIat())
                        : (refreshToken.getExp() - nbf);
                LOG.log(Level.FINEST, "  refresh token lifespan (seconds): {0}", lifespanSeconds);
                LOG.log(Level.FINEST, "  refresh token lifespan (minutes): {0}", lifespanSeconds / 60);
                LOG.log(Level.FINEST, "  refresh token expires in minutes: {0}", authResult.getTokenResponse().getRefreshExpiresIn() / 60);
                if (isDevDebugging()) {
                    LOG.log(Level.FINEST, "  azp (Authorized Parties): {0}", refreshToken.getIssuedFor()); //NOI18N
                }
            } catch (JWSInputException ex) {
                Exceptions.printStackTrace(ex);
            }
            if (isDevDebugging()) {
                LOG.log(Level.FINEST, "  refresh token string: {0}", refreshTokenString); //NOI18N
            }
        }

        return msg;
    }

    /**
     * Requires both a dev build and FINEST logging.
     */
    private boolean isDevDebugging() {
        return Version.getCurrent().isDevBuild() && isDebugging();
    }

    private boolean isDebugging() {
        return LOG.isLoggable(Level.FINEST);
    }
}
