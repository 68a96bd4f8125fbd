/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the data object of an open graph: its name and modified flag.
 */
package com.paterva.elnero.ui.graph.data;

import com.paterva.elnero.ui.graph.GraphWindow;
import com.paterva.elnero.ui.graph.actions.FileOpenAction;
import com.paterva.elnero.util.FileUtilities;
import java.io.File;
import java.io.IOException;

public class GraphDataObject {

    private final GraphWindow window;
    private String name;
    private boolean modified;

    public GraphDataObject(GraphWindow window, String name) {
        this.window = window;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void rename(String name) {
        this.name = name;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void updateDisplayName() {
        window.setDisplayName(name + (modified ? " *" : ""));
    }

    /**
     * Writes the graph to &lt;user dir&gt;/backup/&lt;graph id&gt;.mtgl.
     */
    public void updateBackupData() throws IOException {
        FileOpenAction.save(window.getGraphID(), new File(FileUtilities.getUserDir(false), "backup/" + window.getGraphID() + ".mtgl"));
    }
}
