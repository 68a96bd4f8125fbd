/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the recently used cloud graphs.
 */
package com.paterva.elnero.ui.graph.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecentCloudGraphs {

    private static final RecentCloudGraphs DEFAULT = new RecentCloudGraphs();

    private final Map<String, String> graphs = new LinkedHashMap<>();

    public static RecentCloudGraphs getDefault() {
        return DEFAULT;
    }

    public synchronized void addCloudGraph(String cloudGraphID, String name) {
        graphs.remove(cloudGraphID);
        graphs.put(cloudGraphID, name);
    }

    /**
     * The names by cloud graph id, the latest last.
     */
    public synchronized Map<String, String> getCloudGraphs() {
        return new LinkedHashMap<>(graphs);
    }
}
