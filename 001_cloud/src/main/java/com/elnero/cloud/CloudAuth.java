/*
 * Declares the contract for cloud sign-in and cloud settings, and resolves one shared
 * implementation through the platform's global Lookup. Callers go through getDefault and then use
 * the abstract methods for login, logout, token access and the cloud URLs. This class itself holds
 * no state beyond the cached instance.
 */
package com.elnero.cloud;

import org.keycloak.representations.AccessToken;
import org.openide.util.Lookup;

public abstract class CloudAuth {

    public static final int NO_REFRESH_RETRIES = 0;
    public static final int TWO_REFRESH_RETRIES = 2;
    
    private static CloudAuth INSTANCE;
    /**
     * Synchronized so that concurrent first calls resolve the implementation only once. The result
     * is then cached, so a later change to the registered services is not seen. If no
     * implementation is registered, this throws a RuntimeException; INSTANCE stays null, so the
     * next call tries the lookup again.
     */
    public static synchronized CloudAuth getDefault() {
        if (INSTANCE == null) {
            INSTANCE = Lookup.getDefault().lookup(CloudAuth.class);
            if (INSTANCE == null)
                throw new RuntimeException("CloudAuth instance not found");
        }
        return INSTANCE;
    }
    
    /**
     * Initializes the CloudAuth component: reads its settings and signs in again with a stored
     * refresh token, depending on the concrete implementation.
     * @param showCloudCasesUrl whether the page shown after a sign-in links to the cloud cases
     */
    public abstract void init(boolean showCloudCasesUrl);

    public abstract void login(boolean canResetRetriesForFailedRefresh, boolean useSystemBrowser, boolean showCloudCasesUrl, boolean enforceReAuthentication,boolean showOrgSelection ) throws Exception;

    public abstract void logout(boolean silent) throws Exception;

    public abstract boolean isLoggedOut();

    public abstract void resetLoggedOut();

    public abstract void reset() throws Exception;

    public abstract String getAuthUrl(boolean showCloudCasesUrl, boolean enforceReAuthentication, boolean showOrgSelection);
    
    public abstract String getLogoutUrl();

    public abstract boolean isAuthorized();
    
    public abstract String getProblemMessage(boolean log);

    public abstract boolean isCloudAuthEnabled();

    public abstract void setCloudAuthEnabled(boolean value);
    
    public abstract String getCloudSyncUrl();

    public abstract String getCloudSchemaVersion();

    public abstract String getCloudUiUrl();

    public abstract String getCloudCasesUrl();
    
    public abstract String getBrowserGraphUrlPrefix();

    public abstract AccessToken getAccessToken();

    public abstract String getAccessTokenString();

}
