/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the licence wizard's settings.
 */
package com.paterva.elnero.licensing.ui.wizard;

import com.paterva.elnero.licensing.ui.product.ProductSelectionResult;

public final class LicenseWizard {

    static ProductSelectionResult productSelectionResult;

    private LicenseWizard() {
    }

    public static void setProductSelectionResult(ProductSelectionResult result) {
        productSelectionResult = result;
    }
}
