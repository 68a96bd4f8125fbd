/*
 * Serializes a graph, chosen by GraphID, into a JSON string through NeoJsonWriter, optionally
 * limited to given entities and with or without links. Each public call first loads the graph's
 * store readers into instance fields through initialize and clears them afterwards through
 * uninitialize, so an instance holds per-call state and overlapping calls on one instance would
 * share it. The JSON is built from the graph's attachments, its content metadata and a display
 * name taken from the cloud graph, the graph data object or a fixed default.
 */
package com.elnero.cloud.ui.save;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.data.CloudGraphContentMetadata;
import com.elnero.cloud.serializer.NeoJsonAttachmentsFactory;
import com.elnero.cloud.serializer.NeoJsonWriter;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphDataStoreReader;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.graph.store.layout.GraphLayoutReader;
import com.paterva.elnero.graph.store.structure.GraphStructureReader;
import com.paterva.elnero.serializers.graphjson.GraphJSONWriter;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class GraphStoreGraphJSONWriter extends GraphJSONWriter  {
    /**
     * Last-resort name, used by getGraphName when neither the cloud graph nor the graph data
     * object gives a non-null name.
     */
    private final static String DEFAULT_GRAPH_NAME = "Graph";

    /**
     * Set by initialize to the caller's collection or, when the caller passes null, to every
     * entity the structure reader reports.
     */
    private Collection<EntityID> _entityIDs;
    private GraphDataStoreReader _dataReader;
    private GraphStructureReader _structureReader;
    private GraphLayoutReader _layoutReader;
    private boolean _withLinks=true;
    private GraphID _graphID;

    public void write(GraphID graphID, OutputStream os) throws IOException {
        write(graphID, os, null);
    }

    public String toString(GraphID graphID) throws IOException {
        return toString(graphID, null);
    }

    public String toString(GraphID graphID, Collection<EntityID> entityIDs) throws IOException {
        return toString(graphID, entityIDs, true);
    }
    
    public String toString(GraphID graphID, Collection<EntityID> entityIDs, boolean withLinks) throws IOException {
        _withLinks = withLinks;

        String jsonOutput;
        try {
            initialize(graphID, entityIDs);

            NeoJsonAttachmentsFactory attsFactory = new NeoJsonAttachmentsFactory();
            Map attachments = attsFactory.getAttachments(graphID);
            
            CloudGraphRegistry cloudGraphRegistry = CloudGraphRegistry.getDefault();
            CloudGraph cloudGraph = cloudGraphRegistry.getCloudGraph(graphID);

            // Metadata comes from the live CloudGraph when the registry has one for this id;
            // otherwise it comes from the metadata the registry keeps for the id.
            CloudGraphContentMetadata metadata;
            if (cloudGraph == null) {
                metadata = cloudGraphRegistry.getContentMetadata(graphID);
            } else {
                metadata = cloudGraph.getContentMetadata();
            }

            NeoJsonWriter writer = new NeoJsonWriter(graphID, getGraphName(graphID, cloudGraph), attachments, metadata);
            jsonOutput = writer.writeToString(entityIDs, withLinks);
        } catch (JsonProcessingException ex) {
            throw new IOException(ex);
        } finally {
            uninitialize();
        }
        return jsonOutput;
    }

    /**
     * Tries names in order: cloud graph, then graph data object, then DEFAULT_GRAPH_NAME. For
     * example, a graph with no cloud counterpart whose data object is named "Case A" yields "Case
     * A".
     */
    private String getGraphName(GraphID graphID, CloudGraph cloudGraph) {
        if (cloudGraph != null && cloudGraph.getName() != null)
            return cloudGraph.getName();

        GraphDataObject gdo = GraphDataUtils.getGraphDataObject(graphID);
        if (gdo != null && gdo.getName() != null)
            return gdo.getName();
        
        return DEFAULT_GRAPH_NAME;
    }
        
    
    
    public void write(GraphID graphID, OutputStream os, Collection<EntityID> entityIDs) throws IOException {
        write(graphID, os, entityIDs, true);
    }

    public void write(GraphID graphID, OutputStream os, Collection<EntityID> entityIDs, boolean withLinks) throws IOException {
        _withLinks = withLinks;
        
        initialize(graphID, entityIDs);

        StandardCharsets.UTF_8.name();

        uninitialize();
    }

    /**
     * Looks up the GraphStore for the id in the default registry and caches its data, structure
     * and layout readers. The structure reader is assigned before the entity fallback because
     * getEntities reads it.
     */
    private void initialize(GraphID graphID, Collection<EntityID> entities) throws GraphStoreException {
        _graphID = graphID;
        GraphStore graphStore = GraphStoreRegistry.getDefault().forGraphID(graphID);
        _dataReader = graphStore.getGraphDataStore().getDataStoreReader();
        _structureReader = graphStore.getGraphStructureStore().getStructureReader();
        _layoutReader = graphStore.getGraphLayoutStore().getLayoutReader();
        _entityIDs = entities != null ? entities : getEntities();
    }

    private void uninitialize() {
        _entityIDs = null;
        _dataReader = null;
        _layoutReader = null;
        _graphID = null;
    }

    /**
     * Works only after initialize has set _structureReader.
     */
    private Set<EntityID> getEntities() throws GraphStoreException {
        return _structureReader.getEntities();
    }

}
