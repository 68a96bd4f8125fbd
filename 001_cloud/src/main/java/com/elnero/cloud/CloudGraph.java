/*
 * Holds the client-side state of one cloud graph: its local and remote ids, version, name,
 * editability, case, content metadata, requested schema version and a flag that blocks saving.
 * Each instance also carries its own Lookup backed by an InstanceContent, so other code can attach
 * objects and later fetch or remove them by type. The shorter constructors use one id for both the
 * local and the remote graph and leave version and display name null. All constructors chain into
 * the seven-argument one.
 */
package com.elnero.cloud;

import com.elnero.cloud.data.Case;
import com.elnero.cloud.data.CloudGraphContentMetadata;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.paterva.elnero.core.GraphID;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class CloudGraph {
    
    public static final String CLOUD_SYMBOL = "\u2601 ";

    /**
     * Not final, unlike cloudGraphID: setElneroGraphID can move this record to another local
     * graph while the remote id stays fixed.
     */
    private GraphID elneroGraphID;  // local GraphID (i.e. GraphID relevant locally on this computer)
    private final GraphID cloudGraphID;  // remote GraphID - stored in the cloud storage (not the local one)
    private String version;
    /**
     * A Boolean rather than a boolean, so it may be null; CloudGraphRegistry.isEditable counts
     * null as not editable.
     */
    private Boolean editable;
    private String name;
    private final String displayName;
    private final InstanceContent ic;  // content backing the lookup below
    private final Lookup lookup;
    private Case cloudCase;
    private CloudGraphContentMetadata contentMetadata;
    private CloudGraphSchemaVersion requestedSchemaVersion;
    /**
     * Read by CloudGraphRegistry.isVersionOfCloudGraphSupported, where true makes saving this
     * version to the cloud unsupported.
     */
    private boolean blockSaveToCloud;

    public CloudGraph(GraphID graphID, String name, Boolean editable) {
        this(graphID, graphID, null, name, editable, null);
    }

    public CloudGraph(GraphID graphID, String name, Boolean editable, CloudGraphContentMetadata contentMetadata) {
        this(graphID, graphID, null, name, editable, null, contentMetadata);
    }

    public CloudGraph(GraphID elneroGraphId, GraphID cloudGraphId, String version, String name, Boolean editable, String displayName) {
        this(elneroGraphId, cloudGraphId, version, name, editable, displayName, null);
    }
    
    public CloudGraph(GraphID elneroGraphId, GraphID cloudGraphId, String version, String name, Boolean editable, String displayName, CloudGraphContentMetadata contentMetadata) {
        this.elneroGraphID = elneroGraphId;
        this.cloudGraphID = cloudGraphId;
        this.version = version;
        this.name = name;
        this.editable = editable;
        this.displayName = displayName;
        this.contentMetadata = contentMetadata;

        // The lookup reads from ic, so objects added through addToLookup are visible to
        // getContentFromLookup.
        this.ic = new InstanceContent();
        this.lookup = new AbstractLookup(ic);
    }
    
    public void addToLookup(Object payload) {
        ic.add(payload);
    }

    /**
     * Returns one added instance that is assignable to payloadType, or null when none was added.
     */
    public <T> T getContentFromLookup(Class<T> payloadType) {
        return lookup.lookup(payloadType);
    }
    
    public void removeFromLookup(Object payload) {
        ic.remove(payload);
    }

    public GraphID getElneroGraphID() {
        return elneroGraphID;
    }

    public void setElneroGraphID(GraphID id) {
        elneroGraphID = id;
    }
    
    public GraphID getCloudGraphId() {
        return cloudGraphID;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean isEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public Case getCase() {
        return cloudCase;
    }

    public void setCase(Case cloudCase) {
        this.cloudCase = cloudCase;
    }
    
    public CloudGraphContentMetadata getContentMetadata() {
        return contentMetadata;
    }

    public void setContentMetadata(CloudGraphContentMetadata contentMetadata) {
        this.contentMetadata = contentMetadata;
    }

    /**
     * Lazy: on first use it parses the schema version string from CloudAuth and caches the result.
     * A value given to setRequestedSchemaVersion takes priority, and setting null makes the next
     * call parse again. Throws a RuntimeException if no CloudAuth implementation is registered.
     */
    public CloudGraphSchemaVersion getRequestedSchemaVersion() {
        if (requestedSchemaVersion == null) {
            requestedSchemaVersion = CloudGraphSchemaVersion.parse(CloudAuth.getDefault().getCloudSchemaVersion());
        }
        return requestedSchemaVersion;
    }

    public void setRequestedSchemaVersion(CloudGraphSchemaVersion requestedSchemaVersion) {
        this.requestedSchemaVersion = requestedSchemaVersion;
    }

    public boolean isBlockSaveToCloud() {
        return blockSaveToCloud;
    }

    public void setBlockSaveToCloud(boolean blockSaveToCloud) {
        this.blockSaveToCloud = blockSaveToCloud;
    }
}
