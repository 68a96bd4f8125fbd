/*
 * Starting a new case sends a CreateNewCaseEvent, then opens the cloud cases URL that CloudAuth
 * supplies.
 */
package com.elnero.cloud.ui.cases;

import com.elnero.cloud.ui.analytics.CreateNewCaseEvent;
import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.util.ui.GotoUrl;

public class NewCaseAction {
    
    public static void performAction() {
        CreateNewCaseEvent.send();
        GotoUrl.show(CloudAuth.getDefault().getCloudCasesUrl());
    }
}
