/*
 * Collects every entity of a graph that has an attachments value, keyed by part ID in the order
 * they are found, and gives each one a start offset into a single continuous numbering of all
 * attachments. getAttachments starts the counter at zero, and addAttachments advances it by each
 * list's size.
 */
package com.elnero.cloud.serializer;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.core.ElneroPart;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.PropertyDescriptorCollection;
import com.paterva.elnero.typing.types.Attachments;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NeoJsonAttachmentsFactory {

    public Map<Guid, NeoJsonAttachments> getAttachments(GraphID graphID) {
        Map<Guid, NeoJsonAttachments> attachments = new LinkedHashMap<>();
        AtomicInteger attsIndex = new AtomicInteger(0);
        Collection<? extends ElneroPart> entities = GraphStoreHelper.getElneroEntitiesWithAttachments(graphID);
        addAttachments(attachments, entities, attsIndex);
        return attachments;
    }

    /**
     * Example: parts with 2 and 3 attachments get first indices 0 and 2, and the counter ends at
     * 5. A part with an empty list still gets an entry and shares its index with the next part.
     */
    private void addAttachments(Map<Guid, NeoJsonAttachments> attachments, Collection<? extends ElneroPart> parts, AtomicInteger attsIndex) {
        for (ElneroPart part : parts) {
            Attachments atts = getFirstAttachments(part);
            if (atts != null) {
                NeoJsonAttachments jsonAtts = new NeoJsonAttachments(part, atts, attsIndex.get());
                attachments.put(part.getID(), jsonAtts);
                attsIndex.addAndGet(atts.size());
            }
        }
    }

    /**
     * Returns the value of the first property declared as Attachments that actually holds an
     * Attachments instance; a null or differently typed value moves on to the next property.
     */
    private Attachments getFirstAttachments(ElneroPart part) {
        PropertyDescriptorCollection properties = part.getProperties();
        for (PropertyDescriptor pd : properties) {
            if(Attachments.class.equals(pd.getType())) {
                Object value = part.getValue(pd);
                if (value instanceof Attachments){
                    return (Attachments) value;
                }
            }
        }
        return null;
    }
}
