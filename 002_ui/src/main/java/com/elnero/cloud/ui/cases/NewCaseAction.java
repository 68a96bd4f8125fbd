package com.elnero.cloud.ui.cases;

import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.util.ui.GotoUrl;

public class NewCaseAction {
    
    /**
     * Only opens the cloud cases URL; no case is created here.
     */
    public static void performAction() {
        GotoUrl.show(CloudAuth.getDefault().getCloudCasesUrl());
    }
}
