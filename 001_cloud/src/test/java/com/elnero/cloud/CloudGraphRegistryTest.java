/*
 * Tests CloudGraphRegistry's lookup from a cloud graph version to the local graph that holds it,
 * and its removal of entries when a graph closes.
 */
package com.elnero.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;
import org.junit.jupiter.api.Test;

class CloudGraphRegistryTest {

    @Test
    void findsTheLocalGraphOfACloudGraphVersion() {
        // Both tests share the getDefault instance, so each one creates fresh GraphIDs to keep its
        // entries apart from the other's.
        CloudGraphRegistry registry = CloudGraphRegistry.getDefault();
        GraphID cloudID = GraphID.create();
        GraphID localID = GraphID.create();
        registry.addVersionOfCloudGraph(localID, new CloudGraph(localID, cloudID, "v2", "g", false, "g (v2)"));

        assertEquals(localID, registry.getSameVersionOfCloudGraph(cloudID, "v2"));
        // The same cloud ID with another version string finds nothing, and so does an unknown
        // cloud ID with a matching version.
        assertNull(registry.getSameVersionOfCloudGraph(cloudID, "v3"));
        assertNull(registry.getSameVersionOfCloudGraph(GraphID.create(), "v2"));
    }

    @Test
    void closingAGraphRemovesIt() {
        CloudGraphRegistry registry = CloudGraphRegistry.getDefault();
        GraphID graphID = GraphID.create();
        registry.addCloudGraph(graphID, new CloudGraph(graphID, "g", true));
        registry.addVersionOfCloudGraph(graphID, new CloudGraph(graphID, "g", false));
        assertTrue(registry.isEditable(graphID));

        // The closing event is fired through the life cycle manager rather than through a registry
        // call, so the test checks that the registry reacts to it by clearing both its cloud-graph
        // and its version entries.
        GraphLifeCycleManager.getDefault().fireGraphClosing(graphID);

        assertFalse(registry.isCloudGraph(graphID));
        assertFalse(registry.isVersionOfCloudGraph(graphID));
    }
}
