/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the licence manager; its licence always refuses.
 */
package com.paterva.elnero.licensing;

import com.paterva.elnero.licensing.mode.A;
import javax.swing.event.ChangeListener;

public class LicenseManager {

    private static final LicenseManager DEFAULT = new LicenseManager();

    public static LicenseManager A() {
        return DEFAULT;
    }

    /**
     * The licence mode, which always refuses.
     */
    public A A(boolean refresh) {
        return new A();
    }

    /**
     * The stand-in's licence never changes, so listeners are not called.
     */
    public void A(ChangeListener listener) {
    }

    /**
     * Whether Elnero's servers are reachable; the stand-in answers that they are.
     */
    public static boolean J() {
        return true;
    }
}
