/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the licence wizard's product choice.
 */
package com.paterva.elnero.licensing.ui.product;

public enum ProductSelectionResult {
    RUN_CE, ACTIVATE_GATEWAY_ELNERO_ID
}
