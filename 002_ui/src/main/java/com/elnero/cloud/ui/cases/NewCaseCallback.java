package com.elnero.cloud.ui.cases;

/**
 * CaseSelectionUI calls this after its new-case button has run NewCaseAction.
 */
public interface NewCaseCallback {

    public void actionPerformed();
    
}
