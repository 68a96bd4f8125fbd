/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the host's proxy settings (none).
 */
package com.paterva.elnero.util.http;

import java.util.prefs.PreferenceChangeListener;
import org.openide.util.NbPreferences;

public final class ProxyUtils {

    private ProxyUtils() {
    }

    public static void addPreferenceChangeListener(PreferenceChangeListener listener) {
        NbPreferences.forModule(ProxyUtils.class).addPreferenceChangeListener(listener);
    }

    /**
     * The stand-in host has no proxy settings.
     */
    public static String getProxyUrl(String url) {
        return null;
    }
}
