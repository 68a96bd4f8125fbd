/*
 * Records, for the whole application, which open graphs are cloud graphs and which local graphs
 * are copies of a given cloud graph version. Two maps hold this: cloudGraphs, keyed by graph id,
 * and versionsOfCloudGraphs, keyed by the local id of the copy. Callers add the entries. Entries
 * are removed either by callers or by a listener that the constructor registers with
 * GraphLifeCycleManager; that listener drops a closing graph from both maps and releases its cloud
 * lock.
 */
package com.elnero.cloud;

import com.elnero.cloud.data.CloudGraphContentMetadata;
import com.elnero.cloud.lock.CloudGraphQueryUtils;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;
import com.paterva.elnero.util.NormalException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class CloudGraphRegistry {

    private static CloudGraphRegistry instance;

    /**
     * Lazily creates the shared instance. The constructor is public as well, and each instance it
     * makes registers its own closing listener.
     */
    public static synchronized CloudGraphRegistry getDefault() {
        if (instance == null) {
            instance = new CloudGraphRegistry();
        }
        return instance;
    }

    private final HashMap<GraphID, CloudGraph> cloudGraphs = new HashMap<>();
    private final HashMap<GraphID, CloudGraph> versionsOfCloudGraphs = new HashMap<>();  // key: elnero GraphID, value: cloud graph

    public CloudGraphRegistry() {
        GraphLifeCycleManager.getDefault().addPropertyChangeListener(new GraphClosingListener());
    }

    public void addCloudGraph(GraphID graphID, CloudGraph cloudGraph) {
        cloudGraphs.put(graphID, cloudGraph);
    }

    public void addVersionOfCloudGraph(GraphID elneroGraphID, CloudGraph cloudGraph) {
        versionsOfCloudGraphs.put(elneroGraphID, cloudGraph);
    }

    public void removeCloudGraph(GraphID graphID) {
        cloudGraphs.remove(graphID);
    }

    public void removeVersionOfCloudGraph(GraphID elneroGraphID) {
        versionsOfCloudGraphs.remove(elneroGraphID);
    }

    public boolean isCloudGraph(GraphID graphID) {
        return cloudGraphs.keySet().contains(graphID);
    }

    public CloudGraph getCloudGraph(GraphID graphID) {
        return cloudGraphs.get(graphID);
    }

    public boolean isVersionOfCloudGraph(GraphID elneroGraphID) {
        return versionsOfCloudGraphs.keySet().contains(elneroGraphID);
    }

    /**
     * Defaults to true: a null id, or an id with no stored version, counts as supported. Only a
     * record with blockSaveToCloud set returns false.
     */
    public boolean isVersionOfCloudGraphSupported(GraphID elneroGraphID) {
        boolean supported = true;
        if (elneroGraphID != null) {
            CloudGraph cloudGraph = versionsOfCloudGraphs.get(elneroGraphID);
            if (cloudGraph != null) {
                supported = !cloudGraph.isBlockSaveToCloud();
            }
        }
        return supported;
    }
    
    public CloudGraphContentMetadata getContentMetadata(GraphID elneroGraphID) {
        if (elneroGraphID != null) {
            CloudGraph cloudGraph = versionsOfCloudGraphs.get(elneroGraphID);
            // Returns metadata only while the stored record still points back to this local id.
            // After setElneroGraphID moves it elsewhere, the result is null.
            if (cloudGraph != null && elneroGraphID.equals(cloudGraph.getElneroGraphID())) {
                return cloudGraph.getContentMetadata();
            }
        }
        return null;
    }

    /**
     * Scans every stored version linearly, and both the remote id and the version string must
     * match. If several local copies match, which local id comes back depends on HashMap iteration
     * order. Returns null when either argument is null or nothing matches.
     */
    public GraphID getSameVersionOfCloudGraph(GraphID cloudGraphID, String version) {
        GraphID versionIdFound = null;
        if (cloudGraphID != null && version != null) {
            for (Map.Entry<GraphID, CloudGraph> graphIdAndVersionEntry : versionsOfCloudGraphs.entrySet()) {
                CloudGraph cloudGraph = graphIdAndVersionEntry.getValue();
                if (cloudGraphID.equals(cloudGraph.getCloudGraphId()) && version.equals(cloudGraph.getVersion())) {
                    versionIdFound = cloudGraph.getElneroGraphID();
                    break;
                }
            }
        }
        return versionIdFound;
    }

    /**
     * Checks whether a graph can be changed.
     * @param graphID
     * @return true if the graph is a cloudgraph marked editable, false
     * otherwise.
     */
    public boolean isEditable(GraphID graphID) {
        // Boolean.TRUE.equals makes a null editable flag count as not editable.
        return isCloudGraph(graphID) && Boolean.TRUE.equals(cloudGraphs.get(graphID).isEditable());
    }

    private class GraphClosingListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Both events run the same cleanup. Once the first event has removed the graph, the
            // second finds no entry and does nothing, so the lock is released at most once per
            // registration.
            if ("graphClosing".equals(evt.getPropertyName()))
                removeLock(evt);
            else if ("graphClosed".equals(evt.getPropertyName()))
                removeLock(evt);
        }

        private void removeLock(PropertyChangeEvent evt) {
            Object graphIDObject = evt.getNewValue();
            if (graphIDObject instanceof GraphID graphID) {
                if (isCloudGraph(graphID)) {
                    removeCloudGraph(graphID);
                    // The map entry is removed before the lock call, so a failure here is only
                    // logged and the graph stays unregistered.
                    try {
                        CloudGraphQueryUtils.removeLock(graphID);
                    } catch (Exception ex) {
                        NormalException.logStackTrace(ex);
                    }
                }
                if (isVersionOfCloudGraph(graphID)) {
                    removeVersionOfCloudGraph(graphID);
                }
            }
        }
    }
}
