/*
 * Stand-in for the Elnero desktop host, which is not part of this project: logs exceptions that are not shown to the user.
 */
package com.paterva.elnero.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class NormalException {

    private static final Logger LOG = Logger.getLogger(NormalException.class.getName());

    private NormalException() {
    }

    public static void logStackTrace(Throwable throwable) {
        LOG.log(Level.WARNING, throwable.getMessage(), throwable);
    }
}
