/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the URLs of the Elnero cloud and portal, on localhost unless the system property elnero.url names another base.
 */
package com.paterva.elnero.util;

public class ElneroUrl {

    /**
     * The base of the cloud and portal URLs; the stand-in cloud server answers them on this machine.
     */
    public static final String BASE_PROPERTY = "elnero.url";

    private static final ElneroUrl CURRENT = new ElneroUrl();

    public static ElneroUrl getCurrent() {
        return CURRENT;
    }

    private String getBase() {
        return System.getProperty(BASE_PROPERTY, "http://localhost:8780");
    }

    public String getGotoElneroIDConfigureEncryption() {
        return getBase() + "/portal/encryption";
    }

    public String getCloudSync() {
        return getBase() + "/api";
    }

    public String getGotoVaultUi() {
        return getBase() + "/portal";
    }

    public String getGotoVaultCases() {
        return getBase() + "/portal/cases";
    }

    public String getGotoVaultCasesText() {
        return "Elnero Cases";
    }

    public String getGotoBrowserGraphPrefix() {
        return getBase() + "/portal/graphs";
    }

    public String getAuthIssuerPrefix() {
        return getBase() + "/auth";
    }

    public String getAuthRealm() {
        return "elnero";
    }

    public String getAuthClientId() {
        return "elnero-desktop";
    }
}
