/*
 * Immutable result of the new-case dialog, holding the chosen case name and the encryption flag;
 * NewCasePanel.show creates one only when OK is pressed.
 */
package com.elnero.cloud.ui.cases;

public class NewCaseSelection {

    private final String caseName;
    private final boolean encrypted;

    public NewCaseSelection(String caseName, boolean encrypted) {
        this.caseName = caseName;
        this.encrypted = encrypted;
    }

    public String getCaseName() {
        return caseName;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

}
