package com.elnero.cloud;

import org.keycloak.representations.AccessToken;
import org.openide.util.Lookup;

/**
 * Entry point for cloud login state, auth URLs and cloud service endpoints; the concrete
 * implementation is registered in the global Lookup.
 */
public abstract class CloudAuth {

    public static final int NO_REFRESH_RETRIES = 0;
    public static final int TWO_REFRESH_RETRIES = 2;
    
    private static CloudAuth INSTANCE;
    /**
     * Resolves the implementation once and caches it; synchronized so concurrent first calls do
     * one lookup. Throws rather than returning null when no implementation is registered, so
     * callers need no null check.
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
     * Initializes the CloudAuth component, potentially loading some settings
     * from the storage, depending on the value of the loadFromStore parameter.
     * If the loadFromStore parameter is false, and therefore the settings are
     * not loaded from the store, they are possibly read from another location,
     * depending on the concrete implementation.
     * @param loadFromStore
     */
    public abstract void init(boolean loadFromStore);

    public abstract void login(boolean refresh, boolean retryOnError, boolean reportErrors, boolean refreshOffline,boolean autoLogin ) throws Exception;

    public abstract void logout(boolean refreshOffline) throws Exception;

    public abstract boolean isLoggedOut();

    public abstract void resetLoggedOut();

    public abstract void reset() throws Exception;

    public abstract String getAuthUrl(boolean skipSsoRedirect, boolean initialAuthIfMalformed, boolean showAccessInformationRequestMessage);
    
    public abstract String getLogoutUrl();

    public abstract boolean isAuthorized();
    
    public abstract String getProblemMessage(boolean html);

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
