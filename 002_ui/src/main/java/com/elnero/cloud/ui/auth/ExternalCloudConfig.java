/*
 * Holds optional cloud and Keycloak endpoint overrides read from etc/cloud-debug.conf in the user
 * directory, shared through one eagerly created instance. Every field stays null until
 * readCloudDebugConfig runs, and that method loads the file only on dev or QA builds; on any other
 * build it logs a warning if the file exists and leaves the fields unset. The getters return
 * whatever was loaded, so callers treat null as "no override".
 */
package com.elnero.cloud.ui.auth;

import com.paterva.elnero.util.StringUtilities;
import com.paterva.elnero.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.modules.Places;

class ExternalCloudConfig {
    private static final Logger LOG = Logger.getLogger(ExternalCloudConfig.class.getName());
    private static final ExternalCloudConfig INSTANCE = new ExternalCloudConfig();

    private String cloudSyncUrl;
    private String cloudSchemaVersion;
    private String cloudUiUrl;

    private String cloudCasesUrl;
    private String cloudCasesText;
    private String browserGraphUrlPrefix;

    private String keycloakIssuerUrlPrefix;
    private String keycloakRealm;
    private String keycloakClientId;

    /**
     * Boxed so that null can stand for a key that is absent, blank or not a valid integer.
     */
    private Integer refreshSeconds;

    public static ExternalCloudConfig getDefault() {
        return INSTANCE;
    }

    public String getCloudSyncUrl() {
        return cloudSyncUrl;
    }

    /**
     * Turns true as soon as the file supplies a cloud-sync-url key, even one whose value trims to
     * an empty string; no other key affects it.
     */
    public boolean isUsingDebugCloudUrl() {
        return cloudSyncUrl != null;
    }

    public String getCloudSchemaVersion() {
        return cloudSchemaVersion;
    }

    public String getCloudUiUrl() {
        return cloudUiUrl;
    }

    public String getCloudCasesUrl() {
        return cloudCasesUrl;
    }

    public String getCloudCasesText() {
        return cloudCasesText;
    }

    public String getBrowserGraphUrlPrefix() {
        return browserGraphUrlPrefix;
    }

    public String getKeycloakIssuerUrlPrefix() {
        return keycloakIssuerUrlPrefix;
    }

    public String getKeycloakRealm() {
        return keycloakRealm;
    }

    public String getKeycloakClientId() {
        return keycloakClientId;
    }

    public Integer getRefreshSeconds() {
        return refreshSeconds;
    }

    /**
     * Must run before the getters return anything other than null. A missing file is logged only
     * at FINE level, because running without overrides is the normal case. Every key missing from
     * the file sets its field to null, overwriting any earlier value, except refreshSeconds, which
     * is assigned only when a parseable number is present.
     */
    void readCloudDebugConfig() {
        boolean canDebug = Version.getCurrent().isDevBuild() || Version.getCurrent().isQaBuild();
        File configFile = new File(Places.getUserDirectory(), "etc/cloud-debug.conf");
        if (!canDebug) {
            if (configFile.exists()) {
                LOG.log(Level.WARNING, "Found cloud-debug file but this is not a debug version!");
            }
            return;
        }
        
        try (
                FileInputStream in = new FileInputStream(configFile)
        ) {
            Properties properties = new Properties();
            properties.load(in);

            cloudSyncUrl = getPropertyAndTrim(properties, "cloud-sync-url");
            cloudSchemaVersion = getPropertyAndTrim(properties, "cloud-schema-version");
            cloudUiUrl = getPropertyAndTrim(properties, "cloud-ui-url");

            cloudCasesUrl = getPropertyAndTrim(properties, "cloud-cases-url");
            cloudCasesText = getPropertyAndTrim(properties, "cloud-cases-text");
            browserGraphUrlPrefix = getPropertyAndTrim(properties, "browser-graph-url-prefix");
            keycloakIssuerUrlPrefix = getPropertyAndTrim(properties, "keycloak-issuer-url-prefix");
            keycloakRealm = getPropertyAndTrim(properties, "keycloak-realm");
            keycloakClientId = getPropertyAndTrim(properties, "keycloak-client-id");

            // Example: "  300 " trims to "300" and yields 300, while "5m" is logged as SEVERE and
            // leaves refreshSeconds unchanged.
            String refreshSecondsStr = getPropertyAndTrim(properties, "token-refresh-seconds");
            if (!StringUtilities.isNullOrEmpty(refreshSecondsStr)) {
                try {
                    refreshSeconds = Integer.valueOf(refreshSecondsStr);
                } catch (NumberFormatException ex) {
                    LOG.log(Level.SEVERE, "Failed to parse token refresh seconds: {0}", refreshSecondsStr);
                }
            }
        } catch (FileNotFoundException ex) {
            LOG.log(Level.FINE, "Cannot open Cloud Debug config file", ex);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error opening Cloud Debug config file", ex);
        }
    }

    /**
     * Gives null for a missing key and otherwise the value with surrounding whitespace removed, so
     * a key holding only spaces gives an empty string.
     */
    private String getPropertyAndTrim(Properties props, String key) {
        String value = props.getProperty(key);
        if (value == null) {
            return null;
        }

        return value.trim();
    }

}
