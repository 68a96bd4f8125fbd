/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the user dir.
 */
package com.paterva.elnero.util;

import java.io.File;
import org.openide.modules.Places;

public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * The user dir of the platform; the stand-in keeps no separate machine-wide dir.
     */
    public static File getUserDir(boolean machineLicense) {
        return Places.getUserDirectory();
    }
}
