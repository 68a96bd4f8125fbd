/*
 * Stand-in for the Elnero desktop host, which is not part of this project: string helpers.
 */
package com.paterva.elnero.util;

public final class StringUtilities {

    private StringUtilities() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
