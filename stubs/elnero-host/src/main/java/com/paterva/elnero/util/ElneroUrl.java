/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the URLs of the Elnero portal, on localhost unless the system property elnero.url names another base.
 */
package com.paterva.elnero.util;

public class ElneroUrl {

    /**
     * The base of the portal pages; the stand-in cloud server answers them on this machine.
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
}
