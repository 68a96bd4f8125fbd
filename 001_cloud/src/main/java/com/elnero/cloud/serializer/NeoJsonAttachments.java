/*
 * Holds a graph part together with its attachments and the position of its first attachment in one
 * running count over all attachments of a graph, as assigned by NeoJsonAttachmentsFactory.
 */
package com.elnero.cloud.serializer;

import com.paterva.elnero.core.ElneroPart;
import com.paterva.elnero.typing.types.Attachments;

public class NeoJsonAttachments {
    private final ElneroPart part;
    private final Attachments attachments;
    private final int firstIndex;

    public NeoJsonAttachments(ElneroPart part, Attachments attachments, int firstIndex) {
        this.part = part;
        this.attachments = attachments;
        this.firstIndex = firstIndex;
    }

    public ElneroPart getPart() {
        return part;
    }

    public Attachments getAttachments() {
        return attachments;
    }

    public int getFirstIndex() {
        return firstIndex;
    }
}
