/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the Elnero ID product restrictions; not in the beta program.
 */
package com.paterva.elnero.licensing.json;

import com.paterva.elnero.licensing.mode.A;

public final class ElneroIdProductRestrictions {

    private ElneroIdProductRestrictions() {
    }

    /**
     * Never in the beta program: the stand-in licence refuses.
     */
    public static boolean isInBeta(A mode) {
        return false;
    }
}
