/*
 * Holds, in final fields set once by the constructor, the dialog's outcome: the typed file name,
 * whether to open the graph in the browser, and the chosen case. Values are kept exactly as given,
 * without checks.
 */
package com.elnero.cloud.ui.save;

import com.elnero.cloud.data.Case;

public class SaveToCloudOptions {

    private final String graphName;
    private final boolean openGraphInBrowser;
    private final Case selectedCase;

    public SaveToCloudOptions(String graphName, boolean openGraphInBrowser, Case selectedCase) {
        this.graphName = graphName;
        this.openGraphInBrowser = openGraphInBrowser;
        this.selectedCase = selectedCase;
    }

    public String getGraphName() {
        return graphName;
    }

    public boolean mustOpenGraphInBrowser() {
        return openGraphInBrowser;
    }

    public Case getSelectedCase() {
        return selectedCase;
    }
}
