/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the host's signed-in user, from the host's own setting (empty by default).
 */
package com.paterva.elnero.licensing;

import org.openide.util.NbPreferences;

public class UserInfo {

    /**
     * The preference that holds the e-mail of the host's signed-in user.
     */
    public static final String PREF_EMAIL = "user.email";

    public String getEmail() {
        return NbPreferences.forModule(UserInfo.class).get(PREF_EMAIL, "");
    }
}
