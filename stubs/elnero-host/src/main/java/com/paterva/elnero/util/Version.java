/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the host's version: a release build (not beta, dev or QA).
 */
package com.paterva.elnero.util;

public class Version {

    private static final Version CURRENT = new Version();

    public static Version getCurrent() {
        return CURRENT;
    }

    public boolean isDevBuild() {
        return false;
    }

    public boolean isQaBuild() {
        return false;
    }

    public boolean isBetaBuild() {
        return false;
    }
}
