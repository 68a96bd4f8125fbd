/*
 * Stand-in for the Elnero desktop host, which is not part of this project: reads the parts of a graph from its store.
 */
package com.paterva.elnero.graph.wrapper;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.typing.types.Attachments;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds a graph's store in the shared registry, turning its checked exception into
 * IllegalStateException, then reads from it: a copy of the entity map, links with both ends in a
 * given id set, and entities holding an Attachments value.
 */
public final class GraphStoreHelper {

    private GraphStoreHelper() {
    }

    /**
     * @throws IllegalStateException when the graph has no store
     */
    public static GraphStore getGraphStore(GraphID graphID) {
        try {
            return GraphStoreRegistry.getDefault().forGraphID(graphID);
        } catch (GraphStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static Map<EntityID, ElneroEntity> getEntities(GraphID graphID) {
        return new LinkedHashMap<>(getGraphStore(graphID).getEntities());
    }

    /**
     * The links whose source and target are both among the entities.
     */
    public static Map<ElneroLink, LinkEntityIDs> getConnectionLinks(GraphID graphID, Set<EntityID> entityIDs) {
        Map<ElneroLink, LinkEntityIDs> result = new LinkedHashMap<>();
        getGraphStore(graphID).getLinks().forEach((link, ends) -> {
            if (entityIDs.contains(ends.getSourceID()) && entityIDs.contains(ends.getTargetID())) {
                result.put(link, ends);
            }
        });
        return result;
    }

    public static Collection<ElneroEntity> getElneroEntitiesWithAttachments(GraphID graphID) {
        List<ElneroEntity> result = new ArrayList<>();
        for (ElneroEntity entity : getGraphStore(graphID).getEntities().values()) {
            if (entity.getProperties().stream().anyMatch(p -> entity.getValue(p) instanceof Attachments)) {
                result.add(entity);
            }
        }
        return result;
    }
}
