/*
 * Stand-in for the Elnero desktop host, which is not part of this project: shows the licence wizard (not rebuilt: it logs).
 */
package com.paterva.elnero.licensing.ui;

import java.util.logging.Logger;

public class LicenseWizardDisplayer {

    private static final Logger LOG = Logger.getLogger(LicenseWizardDisplayer.class.getName());
    private static final LicenseWizardDisplayer DEFAULT = new LicenseWizardDisplayer();

    public static LicenseWizardDisplayer getDefault() {
        return DEFAULT;
    }

    /**
     * The licence wizard is not rebuilt; the stand-in logs that it would show.
     */
    public void run() {
        LOG.info("The licence wizard would show here");
    }
}
