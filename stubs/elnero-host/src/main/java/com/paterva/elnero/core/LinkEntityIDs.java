/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the source and target entities of a link.
 */
package com.paterva.elnero.core;

public class LinkEntityIDs {

    private final EntityID sourceID;
    private final EntityID targetID;

    public LinkEntityIDs(EntityID sourceID, EntityID targetID) {
        this.sourceID = sourceID;
        this.targetID = targetID;
    }

    public EntityID getSourceID() {
        return sourceID;
    }

    public EntityID getTargetID() {
        return targetID;
    }
}
