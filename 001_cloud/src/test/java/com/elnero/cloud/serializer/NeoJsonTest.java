/*
 * Round-trips graphs through NeoJsonWriter and NeoJsonReader, and checks how
 * CloudAttachmentsMaterializer turns cloud attachment descriptions into entity attachments. The
 * first test builds a graph in the default graph store with two entities, a manual link, a pin and
 * file-store attachments. It writes the graph to JSON and reads it into a new graph ID, then
 * compares values, special properties, link endpoints and pin states. The second test feeds
 * hand-written JSON with an entity-typed property and shows the reader moving the graph and
 * marking it not editable. The third test materializes two attachments from a byte callback and
 * checks their order, primary image and source.
 */
package com.elnero.cloud.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.data.CloudAttachment;
import com.elnero.cloud.data.CloudAttachments;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.core.LinkID;
import com.paterva.elnero.entity.api.LinkFactory;
import com.paterva.elnero.graph.store.GraphFactory;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.graph.wrapper.GraphStoreWriter;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class NeoJsonTest {

    /**
     * These descriptors are used both when building and when reading back, so values are looked up
     * under the same keys on both sides.
     */
    private static final PropertyDescriptor FQDN = new PropertyDescriptor(String.class, "fqdn", "Domain Name");
    private static final PropertyDescriptor PORTS = new PropertyDescriptor(int.class, "ports", "Ports");

    @Test
    void writtenGraphReadsBackWithPartsSpecialPropertiesAndAttachments() throws Exception {
        GraphID graphID = GraphID.create();
        GraphFactory.getDefault().createGraph(graphID, false, false);
        ElneroEntity domain = new ElneroEntity(EntityID.create(), "elnero.Domain");
        domain.setValue(FQDN, "example.com");
        domain.setValue(PORTS, 443);
        domain.setNotes("registered 1999");
        domain.setShowNotes(true);
        domain.setBookmark(2);
        domain.setWeight(40);
        Attachments attachments = new Attachments();
        attachments.add(store("whois.txt", "whois"));
        attachments.add(store("logo.png", "png"));
        // The second attachment, logo.png, is made primary, so after the round trip the cloud view
        // must report primary index 1.
        attachments.setPrimaryImage(attachments.get(1));
        // Attachments are stored under the display descriptor of the ATTACHMENTS special property,
        // which is the same key the third test reads them back from.
        domain.setValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor(), attachments);
        ElneroEntity ip = new ElneroEntity(EntityID.create(), "elnero.IPv4Address");
        ip.setValue(new PropertyDescriptor(String.class, "ipv4", "IP"), "93.184.216.34");
        ElneroLink link = LinkFactory.getDefault().createInstance("elnero.link.manual-link", LinkID.create(), false);
        link.setValue(link.getProperties().get("elnero.link.manual.type"), "resolves to");
        link.setThickness(3);
        GraphStoreWriter.addEntities(graphID, List.of(domain, ip));
        GraphStoreWriter.addLinks(graphID, Map.of(link, new LinkEntityIDs(domain.getID(), ip.getID())));
        // Only the IP is pinned; after reading, the domain is expected back as explicitly unpinned
        // (false).
        GraphStoreHelper.getGraphStore(graphID).getGraphStructureStore().getStructureWriter().setPinned(Map.of(ip.getID(), true));

        // The writer takes the graph name and the attachments the factory gathers from the graph,
        // and produces the whole document as one string.
        String json = new NeoJsonWriter(graphID, "Footprint", new NeoJsonAttachmentsFactory().getAttachments(graphID), null).writeToString();
        // The reader gets a new target ID and the source graph's ID; every check below goes
        // through the graph it reports from getElneroGraphID.
        NeoJsonReader reader = new NeoJsonReader(GraphID.create(), graphID, true, "v1");

        // readFromString returns false for this plain round trip; the second test shows that it
        // returns true when the graph had to move.
        assertFalse(reader.readFromString(json));
        assertEquals("Footprint", reader.getGraphName());
        GraphStore store = GraphStoreHelper.getGraphStore(reader.getElneroGraphID());
        ElneroEntity readDomain = store.getEntities().get(domain.getID());
        assertEquals("example.com", readDomain.getValue(FQDN));
        assertEquals(443, readDomain.getValue(PORTS));
        // The value property comes back as fqdn, not ports.
        assertEquals("fqdn", readDomain.getValuePropertyName());
        assertEquals("registered 1999", readDomain.getNotes());
        assertEquals(Boolean.TRUE, readDomain.isShowNotesValue());
        assertEquals(2, readDomain.getBookmarkValue());
        // Weight comes back wrapped, so get() unwraps it to 40.
        assertEquals(40, readDomain.getWeightValue().get());
        // The graph holds a single link, so the first key of the link map is the link that was
        // written.
        ElneroLink readLink = store.getLinks().keySet().iterator().next();
        assertEquals(link.getID(), readLink.getID());
        assertEquals(ip.getID(), store.getLinks().get(readLink).getTargetID());
        assertEquals("resolves to", readLink.getValue(readLink.getProperties().get("elnero.link.manual.type")));
        assertEquals(3, readLink.getValue(readLink.getProperties().get("elnero.link.thickness")));
        // getPinned answers for every ID it is asked about, and gives false for the domain that
        // was never pinned.
        assertEquals(Map.of(ip.getID(), true, domain.getID(), false),
                store.getGraphStructureStore().getStructureReader().getPinned(Set.of(ip.getID(), domain.getID())));
        // The reader keeps attachment descriptions per read entity as CloudAttachments. Indices 0
        // and 1 follow the order the attachments were added, and primary index 1 points at
        // logo.png.
        CloudAttachments readAttachments = reader.getAttachmentProperties().get(readDomain);
        assertEquals(1, readAttachments.resolvePrimaryIndex());
        assertEquals(List.of(0, 1), readAttachments.getAttachments().stream().map(CloudAttachment::getIndex).toList());
        assertEquals("logo.png", readAttachments.getAttachments().get(1).getFilename());
    }

    @Test
    void unmappableEntityPropertyMovesTheGraphAndBlocksSaving() throws Exception {
        GraphID graphID = GraphID.create();
        EntityID entityID = EntityID.create();
        // The friend property has type ENTITY but holds a plain string value.
        String json = "{\"name\":\"g\",\"entities\":[{\"id\":\"" + entityID + "\",\"type\":\"elnero.Person\",\"props\":["
                + "{\"id\":\"friend\",\"type\":\"ENTITY\",\"value\":\"x\"}]}],\"links\":[]}";
        NeoJsonReader reader = new NeoJsonReader(graphID, graphID, true, null);

        // true here goes with a moved graph: the resulting graph ID differs from the one asked for
        // and the graph is not editable, yet the value "x" is still kept under friend.
        assertTrue(reader.readFromString(json));
        assertNotEquals(graphID, reader.getElneroGraphID());
        assertFalse(reader.isEditable());
        ElneroEntity entity = GraphStoreHelper.getEntities(reader.getElneroGraphID()).get(entityID);
        assertEquals("x", entity.getValue(entity.getProperties().get("friend")));
    }

    @Test
    void materializedAttachmentsGoToTheFileStoreWithTheirPrimaryImage() throws Exception {
        ElneroEntity entity = new ElneroEntity(EntityID.create(), "elnero.Document");
        // Cloud indices 7 and 8 are not positions. Primary index 8 names the attachment whose
        // index is 8, and that attachment ends up at position 1 of the entity's Attachments.
        CloudAttachments cloudAttachments = new CloudAttachments(8, List.of(
                new CloudAttachment(7, "a.txt", "http://example.com/a"), new CloudAttachment(8, "b.txt", "http://example.com/b")));

        CloudAttachmentsMaterializer.materialize(Map.of(entity, cloudAttachments),
                attachment -> (attachment.getIndex() == 7 ? "abc" : "def").getBytes(StandardCharsets.UTF_8));

        Attachments attachments = (Attachments) entity.getValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor());
        assertEquals(2, attachments.size());
        assertSame(attachments.get(1), attachments.getPrimaryImage());
        assertEquals("http://example.com/a", attachments.get(0).getSource().toString());
        // The first attachment keeps its cloud URL as its source, and its content is checked
        // through AttachmentHasher against a fixed digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AttachmentHasher.md5(attachments.get(0)));
    }

    /**
     * Adds the content to the default file store and pairs the returned id with a source URL built
     * from the file name.
     */
    private static Attachment store(String fileName, String content) throws Exception {
        int id = FileStore.getDefault().add(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), fileName);
        return new Attachment(id, new FastURL("http://example.com/" + fileName));
    }
}
