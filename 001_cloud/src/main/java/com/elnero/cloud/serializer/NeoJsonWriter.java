/*
 * Builds a JSON snapshot of one graph for the cloud by turning its entities and links into
 * CloudGraphContent DTOs and serializing them with Jackson. writeToString reads the entity map
 * once and uses it for two things: the entity DTOs, with pinned flags taken from the graph
 * structure store, and the link DTOs, taken from the connection links among those entity ids. Each
 * DTO carries its ordinary properties plus special properties named by NeoSpecialProperty. Values
 * pass through PartMapWriter and then have numbers turned into strings. Attachments come from the
 * map given to the constructor, never from property values.
 */
package com.elnero.cloud.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.data.CloudAttachment;
import com.elnero.cloud.data.CloudAttachments;
import com.elnero.cloud.data.CloudGraphContent;
import com.elnero.cloud.data.CloudGraphContentMetadata;
import com.elnero.cloud.data.Entity;
import com.elnero.cloud.data.Link;
import com.elnero.cloud.data.Property;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.core.LinkID;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.graph.store.structure.GraphStructureReader;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.map.PartMapWriter;
import com.paterva.elnero.typing.Converter;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.TypeDescriptor;
import com.paterva.elnero.typing.TypeRegistry;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class NeoJsonWriter {
    private static final Logger LOG = Logger.getLogger(NeoJsonWriter.class.getName());
    /**
     * Shared by every call, both for translating values and for deciding which link properties
     * still hold their default.
     */
    private final PartMapWriter partMapWriter = new PartMapWriter();

    private final GraphID elneroGraphId;
    private final String graphName;
    /**
     * Looked up by entity or link id; an id with no entry gets no attachments property, because
     * the null lookup result is skipped by addSpecialProperty.
     */
    private final Map<Guid, NeoJsonAttachments> attachments;
    private final CloudGraphContentMetadata metadata;

    public NeoJsonWriter(GraphID graphId, String graphName, Map<Guid, NeoJsonAttachments> attachments, CloudGraphContentMetadata metadata) {
        this.elneroGraphId = graphId;
        this.graphName = graphName;
        this.attachments = attachments;
        this.metadata = metadata;
    }

    /**
     * Entities are read once and reused, so links are only taken among the same set of entity ids.
     * Jackson serialization failures propagate as JsonProcessingException.
     */
    public String writeToString() throws JsonProcessingException {
        Map<EntityID, ElneroEntity> elneroEntities = GraphStoreHelper.getEntities(elneroGraphId);

        ArrayList<Entity> entities = toDtoEntities(elneroEntities);
        ArrayList<Link> links = toDtoLinks(elneroEntities);
        CloudGraphContent graph = new CloudGraphContent(graphName, entities, links, CloudAuth.getDefault().getCloudSchemaVersion());
        graph.setMetadata(metadata);

        // A fresh mapper per call; INDENT_OUTPUT makes the JSON pretty-printed.
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        return mapper.writeValueAsString(graph);
    }

    private ArrayList<Entity> toDtoEntities(Map<EntityID, ElneroEntity> elneroEntities) {
        final ArrayList<Entity> entities = new ArrayList<>();
        
        // Stays null if the graph store cannot be read, so the export still completes, just
        // without any pinned properties.
        Map<EntityID, Boolean> pinnedStates = null;
        try {
            GraphStore graphStore = GraphStoreRegistry.getDefault().forGraphID(elneroGraphId);
            GraphStructureReader structureReader = graphStore.getGraphStructureStore().getStructureReader();
            pinnedStates = structureReader.getPinned(elneroEntities.keySet());
        } catch (GraphStoreException ex) {
            LOG.log(Level.WARNING, "Could not retrieve pinned states: {0}", ex.getMessage());
        }

        for (ElneroEntity elneroEntity : elneroEntities.values()) {
            Entity entity = toDto(elneroEntity, pinnedStates);
            entities.add(entity);
        }
        return entities;
    }

    private ArrayList<Link> toDtoLinks(Map<EntityID, ElneroEntity> elneroEntities) {
        final Set<EntityID> entityIds = elneroEntities.keySet();
        // Each link among these entities comes paired with its source and target entity ids.
        final Map<ElneroLink, LinkEntityIDs> connectionLinks = GraphStoreHelper.getConnectionLinks(elneroGraphId, entityIds);
        
        ArrayList<Link> links = new ArrayList<>();
        for (Map.Entry<ElneroLink, LinkEntityIDs> entry : connectionLinks.entrySet()) {
            ElneroLink elneroLink = entry.getKey();
            LinkEntityIDs linkEntities = entry.getValue();
            Link link = toDto(elneroLink, linkEntities);
            links.add(link);
        }
        return links;
    }

    private Entity toDto(ElneroEntity entity, Map<EntityID, Boolean> pinnedStates) {
        final EntityID entityId = entity.getID();
        
        final Entity dto = new Entity();
        dto.setId(entityId.toString());
        dto.setType(entity.getTypeName());
        
        // Properties whose value is null or an empty string are dropped, and attachment-typed ones
        // are excluded because attachments are written from the constructor's map instead.
        final List<Property> properties = entity
                .getProperties()
                .stream()
                .filter(property -> !isNullOrEmpty(entity.getValue(property)))
                .filter(property -> !NeoSpecialProperty.ATTACHMENTS.getType().equals(property.getType()))
                .map(property -> toDto(entity, property))
                .collect(Collectors.toList());

        // A mutable copy, because Collectors.toList makes no promise of mutability and special
        // properties are appended below.
        List<Property> props = new ArrayList<>(properties);
        
        // It's OK to give nulls here. Null values will be skipped.
        final Integer bookmark = Optional.ofNullable(entity.getBookmarkValue()).map(p -> p >= 0 ? p : null).orElse(null);
        // A weight of 0 is treated as absent, so only non-zero weights are written.
        final Integer weight = entity.getWeightValue().map(w -> w != 0 ? w : null).orElse(null);
        final String notes = entity.getNotes();
        
        addSpecialProperty(props, NeoSpecialProperty.VALUE, entity.getValuePropertyName());
        addSpecialProperty(props, NeoSpecialProperty.DISPLAY_VALUE, entity.getDisplayValueExpression().orElse(null));
        addSpecialProperty(props, NeoSpecialProperty.BOOKMARK, bookmark);
        addSpecialProperty(props, NeoSpecialProperty.NOTES, notes);
        // Show-notes is meaningful only alongside notes, so it is omitted when notes are null or
        // empty.
        if (!isNullOrEmpty(notes)) {
            addSpecialProperty(props, NeoSpecialProperty.SHOW_NOTES, entity.isShowNotesValue());
        }
        addSpecialProperty(props, NeoSpecialProperty.WEIGHT, weight);
        addSpecialProperty(props, NeoSpecialProperty.IMAGE, getImageExpression(entity));
        // isNullOrEmpty does not check collections for emptiness, so display info and overlays
        // need their own emptiness checks.
        if (entity.getDisplayInformation() != null && !entity.getDisplayInformation().isEmpty()) {
            ArrayList<Object> displayInfo = new ArrayList<>(entity.getDisplayInformation());
            addSpecialProperty(props, NeoSpecialProperty.DISPLAY_INFO, displayInfo);
        }
        addSpecialProperty(props, NeoSpecialProperty.ATTACHMENTS, attachments.get(entityId));
        if (entity.getOverlaySet() != null && !entity.getOverlaySet().isEmpty()) {
            ArrayList<Object> overlayDescriptors = new ArrayList<>(entity.getOverlaySet());
            addSpecialProperty(props, NeoSpecialProperty.OVERLAYS, overlayDescriptors);
        }
        // Only a true pinned flag is written; false, a missing entry or a failed lookup writes
        // nothing.
        if (pinnedStates != null) {
            Boolean pinned = pinnedStates.get(entityId);
            if (Boolean.TRUE.equals(pinned)) {
                addSpecialProperty(props, NeoSpecialProperty.PINNED_FROM_WEB, pinned);
            }
        }
        
        dto.setProperties(props);
        return dto;
    }

    /**
     * Link properties go through the link-specific toDto, which can return null for default
     * values; those nulls are filtered out of the stream before the copy below.
     */
    private Link toDto(ElneroLink link, LinkEntityIDs linkIDs) {
        final LinkID linkId = link.getID();
        
        final Link dto = new Link();
        dto.setId(linkId.toString());
        dto.setFromId(linkIDs.getSourceID().toString());
        dto.setToId(linkIDs.getTargetID().toString());

        // It's OK to give nulls here. Null values will be skipped.
        List<Property> properties = link
                .getProperties()
                .stream()
                .filter(property -> !isNullOrEmpty(link.getValue(property)))
                .filter(property -> !NeoSpecialProperty.ATTACHMENTS.getType().equals(property.getType()))
                .map(property -> toDto(link, property))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Mutable copy so the attachments special property can be appended.
        List<Property> props = new ArrayList<>(properties);

        addSpecialProperty(props, NeoSpecialProperty.ATTACHMENTS, attachments.get(linkId));

        dto.setProperties(props);
        return dto;
    }

    /**
     * The image expression names a property; if that property holds Attachments, the attachments
     * special id is returned so the image points at the attachments entry. Otherwise the
     * expression itself is returned, and a null one makes the IMAGE property be skipped.
     */
    public String getImageExpression(ElneroEntity entity) {
        String imgExpr = entity.getImageExpression().orElse(null);
        if(imgExpr != null) {
            PropertyDescriptor prop = entity.getProperties().get(imgExpr);
            if(prop != null) {
                Object value = entity.getValue(prop);
                if(value instanceof Attachments) {
                    return NeoSpecialProperty.ATTACHMENTS.getId();
                }
            }
        }
        return imgExpr;
    }

    /**
     * Only strings are tested for emptiness; every other non-null value, including empty
     * collections, counts as present.
     */
    private boolean isNullOrEmpty(Object value) {
        return value instanceof String ? ((String) value).isEmpty() : value == null;
    }
    
    /**
     * Unlike links, entity properties are never dropped for holding a default value.
     */
    private Property toDto(ElneroEntity entity, PropertyDescriptor property) {
        final Object value = entity.getValue(property);
        return toPropertyDto(property, value);
    }

    private Property toDto(ElneroLink link, PropertyDescriptor property) {
        final Object value = link.getValue(property);
        // Returning null drops a property that still holds its default; the caller's nonNull
        // filter removes it.
        if(partMapWriter.isLinkPropertyDefaultValue(link, property)) {
            return null;
        }

        // Built-in link properties are renamed to short special ids, e.g. both "elnero.link.label"
        // and "elnero.link.manual.type" become "label"; any other name falls through to the
        // generic conversion.
        final String propId = property.getName();
        if ("elnero.link.color".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.COLOR, value);
        if ("elnero.link.label".equals(propId) || "elnero.link.manual.type".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.LABEL, value);
        if ("elnero.link.manual.description".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.DESCRIPTION, value);
        if ("elnero.link.show-label".equals(propId)) 
            return toSpecialPropertyDto(NeoSpecialProperty.SHOW_LABEL, value);
        if ("elnero.link.style".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.STYLE, value);
        if ("elnero.link.thickness".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.THICKNESS, value);
        if ("elnero.link.transform.name".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.TRANSFORM_ID, value);
        if ("elnero.link.transform.display-name".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.TRANSFORM_NAME, value);
        if ("elnero.link.transform.version".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.TRANSFORM_VERSION, value);
        if ("elnero.link.transform.run-date".equals(propId))
            return toSpecialPropertyDto(NeoSpecialProperty.TRANSFORM_DATE, value);

        return toPropertyDto(property, value);
    }

    /**
     * Ordinary properties keep their own name and the registry type name, and carry the hidden,
     * nullable and readonly flags that special properties do not set.
     */
    private Property toPropertyDto(PropertyDescriptor property, Object value) {
        final Property dto = new Property();
        
        String propertyId = property.getName();
        String typeId = getTypeId(property);
        // Translation runs first, so the numeric-to-string step sees the translated value.
        value = toServerSerializationObject(property.getType(), value);
        value = toV2AndAboveCloudGraphSchema(property.getType(), typeId, value);

        dto.setId(propertyId);
        dto.setType(typeId);
        dto.setValue(value);
        dto.setHidden(property.isHidden());
        dto.setNullable(property.isNullable());
        dto.setReadonly(property.isReadonly());
        
        return dto;
    }

    /**
     * The type id is the name the type registry gives the property's declared class.
     */
    private String getTypeId(PropertyDescriptor property) {
        TypeDescriptor clientType = TypeRegistry.getDefault().getType(property.getType());
        return clientType.getTypeName();
    }

    /**
     * Nothing is added for a null or empty-string value, or when no DTO could be built.
     */
    private void addSpecialProperty(List<Property> properties, NeoSpecialProperty prop, Object value) {
        if (!isNullOrEmpty(value)) {
            final Property propDto = toSpecialPropertyDto(prop, value);
            if (propDto != null) {
                properties.add(propDto);
            }
        }
    }

    /**
     * The type is resolved as follows: take the primitive form when Converter reports one, then
     * narrow long to int. If Converter maps Long to long, Long-typed specials such as bookmark,
     * weight, style and thickness are looked up under the int descriptor.
     */
    private Property toSpecialPropertyDto(NeoSpecialProperty property, Object value) {
        final Property dto = new Property();

        String propertyId = property.getId();
        Class type = property.getType();

        Class primitiveType = Converter.getPrimitiveType(type);
        if(primitiveType != null) {
            type = primitiveType;
        }
        if(type.equals(long.class)) {
            type = int.class;
        }

        final TypeDescriptor typeDescriptor = TypeRegistry.getDefault().getType(type);
        // Returning null makes addSpecialProperty skip the property and makes the link stream
        // filter it out.
        if (typeDescriptor == null) {
            System.out.println("No type descriptor found for type " + type);
            return null;
        }
        String typeId = typeDescriptor.getTypeName();
        
        // Attachments skip the generic translation and become a CloudAttachments structure.
        if(value instanceof NeoJsonAttachments) {
            value = toServerSerializationObject((NeoJsonAttachments) value);
        } else {
            value = toServerSerializationObject(type, value);
            value = toV2AndAboveCloudGraphSchema(property.getType(), typeId, value);
        }

        dto.setId(propertyId);
        dto.setType(typeId);
        dto.setValue(value);
        
        return dto;
    }

    /**
     * Delegates value translation to PartMapWriter for the given class.
     */
    private Object toServerSerializationObject(Class type, Object value) {
        return partMapWriter.translateValue(type, value);
    }

    /**
     * The typeId alone decides the conversion. For example, "int" with value 7 becomes "7", and a
     * "double[]" value becomes an array of strings. Other type ids, as well as null or
     * empty-string values, are returned unchanged.
     */
    private Object toV2AndAboveCloudGraphSchema(Class type, String typeId, Object value) {
        Object result = value;
        if (!isNullOrEmpty(value)) {
            // numeric values and arrays are sent to the server as strings
            switch (typeId) {
                case "int":
                case "long":
                case "bigint":
                case "float":
                case "double":
                    result = "" + result;
                    break;
                case "int[]":
                case "long[]":
                case "bigint[]":
                case "float[]":
                case "double[]":
                    result = Converter.changeArrayType(result, String.class, true);
                    break;
            }
        }
        return result;
    }
    
    /**
     * Attachments are numbered one after another from firstIndex. The primary index is firstIndex
     * plus the primary image's position, or firstIndex itself when there is none. For example,
     * firstIndex 3 with three attachments, the second of them primary, gives indices 3, 4, 5 and
     * primary 4.
     */
    private CloudAttachments toServerSerializationObject(NeoJsonAttachments attachments) {
        Attachments atts = attachments.getAttachments();
        final int firstIndex = attachments.getFirstIndex();
        int primaryIndex = firstIndex;
        final Attachment primaryAtt = atts.getPrimaryImage();
        if (primaryAtt != null) {
            primaryIndex += atts.indexOf(primaryAtt);
        }
        List<CloudAttachment> cloudAttachmentList = new ArrayList<>();
        int attIndex = firstIndex;
        for (Attachment att : atts) {
            final String fileName = att.getFileName();
            final String source = att.getSource().toString();
            CloudAttachment cloudAttachment = new CloudAttachment(attIndex++, fileName, source);
            cloudAttachmentList.add(cloudAttachment);
        }
        return new CloudAttachments(primaryIndex, cloudAttachmentList);
    }
}
