/*
 * Turns a cloud graph JSON document into Elnero entities and links and, unless a test entity
 * factory is passed, writes them into a graph store. readFromString parses the JSON with Jackson,
 * converts every entity DTO first, then every link DTO, and adds them to the graph in that order.
 * Converting entities fills two instance maps, one for attachments and one for pinned flags, and
 * can raise blockSaveToCloud; readFromString reads all three afterwards. Ordinary properties are
 * typed through TypeRegistry and fall back to string when they can't be mapped. Special properties
 * are applied after them, and a web-named variant takes precedence over its legacy one.
 */
package com.elnero.cloud.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.cloud.data.CloudAttachments;
import com.elnero.cloud.data.CloudGraphContent;
import com.elnero.cloud.data.CloudGraphContentMetadata;
import com.elnero.cloud.data.CloudGraphSchemaVersion;
import com.elnero.cloud.data.DisplayElements;
import com.elnero.cloud.data.Entity;
import com.elnero.cloud.data.Link;
import com.elnero.cloud.data.Property;
import com.paterva.elnero.core.DisplayInformation;
import com.paterva.elnero.core.DisplayInformationCollection;
import com.paterva.elnero.core.EntityID;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.LinkEntityIDs;
import com.paterva.elnero.core.LinkID;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.OverlayDescriptor;
import com.paterva.elnero.entity.api.EntityFactory;
import com.paterva.elnero.entity.api.EntityPropTypeMapping;
import com.paterva.elnero.entity.api.LinkFactory;
import com.paterva.elnero.graph.store.GraphFactory;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.graph.store.structure.GraphStructureWriter;
import com.paterva.elnero.graph.wrapper.GraphStoreWriter;
import com.paterva.elnero.serializers.map.PartMapReader;
import com.paterva.elnero.typing.Converter;
import com.paterva.elnero.typing.DisplayDescriptor;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.TypeDescriptor;
import com.paterva.elnero.typing.TypeRegistry;
import com.paterva.elnero.typing.types.DateTime;
import com.paterva.elnero.util.StringUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.elnero.cloud.serializer.NeoSpecialProperty.ATTACHMENTS;
import static com.elnero.cloud.serializer.NeoSpecialProperty.BOOKMARK;
import static com.elnero.cloud.serializer.NeoSpecialProperty.BOOKMARK_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.COLOR;
import static com.elnero.cloud.serializer.NeoSpecialProperty.COLOR_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.DESCRIPTION;
import static com.elnero.cloud.serializer.NeoSpecialProperty.DISPLAY_INFO;
import static com.elnero.cloud.serializer.NeoSpecialProperty.DISPLAY_VALUE;
import static com.elnero.cloud.serializer.NeoSpecialProperty.IMAGE;
import static com.elnero.cloud.serializer.NeoSpecialProperty.LABEL;
import static com.elnero.cloud.serializer.NeoSpecialProperty.LABEL_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.NOTES;
import static com.elnero.cloud.serializer.NeoSpecialProperty.NOTES_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.OVERLAYS;
import static com.elnero.cloud.serializer.NeoSpecialProperty.PINNED_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.SHOW_LABEL;
import static com.elnero.cloud.serializer.NeoSpecialProperty.SHOW_NOTES;
import static com.elnero.cloud.serializer.NeoSpecialProperty.STYLE;
import static com.elnero.cloud.serializer.NeoSpecialProperty.STYLE_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.THICKNESS;
import static com.elnero.cloud.serializer.NeoSpecialProperty.THICKNESS_FROM_WEB;
import static com.elnero.cloud.serializer.NeoSpecialProperty.TRANSFORM_DATE;
import static com.elnero.cloud.serializer.NeoSpecialProperty.TRANSFORM_ID;
import static com.elnero.cloud.serializer.NeoSpecialProperty.TRANSFORM_NAME;
import static com.elnero.cloud.serializer.NeoSpecialProperty.TRANSFORM_VERSION;
import static com.elnero.cloud.serializer.NeoSpecialProperty.VALUE;
import static com.elnero.cloud.serializer.NeoSpecialProperty.WEIGHT;

/**
 * Reads cloud graph JSON into a Elnero graph, mapping entity and link DTOs and their special
 * properties. Where both a web value and a legacy value exist, the web value wins.
 */
public class NeoJsonReader {

    private static final Logger LOG = Logger.getLogger(NeoJsonReader.class.getName());
    /**
     * Property id that, when no IMAGE special property sets an image, becomes the entity's image
     * expression if present with a string value.
     */
    private static final String ICON_PROPERTY_NAME_FROM_WEB = "reserved-entity-icon-overlay-url";
    /**
     * Used as the final step of toClientValue to translate each converted property value.
     */
    private final PartMapReader partMapReader = new PartMapReader();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Attachments per entity, filled while entities are converted and handed out through
     * getAttachmentProperties; insertion order follows the order entities appear in the JSON.
     */
    private final Map<ElneroEntity, CloudAttachments> attachmentProperties = new LinkedHashMap<ElneroEntity, CloudAttachments>();
    /**
     * Pinned flags gathered during entity conversion, applied to the structure writer only after
     * links have been added.
     */
    private final Map<EntityID, Boolean> pinnedEntities = new LinkedHashMap<EntityID, Boolean>();
    /**
     * Not final because readFromString swaps in a freshly created graph ID when saving back to the
     * cloud is blocked.
     */
    private GraphID elneroGraphID;
    private final GraphID cloudGraphID;
    /**
     * Not final: readFromString forces it to false when saving back to the cloud is blocked.
     */
    private boolean editable;
    private final String cloudGraphVersion;
    private String graphName;
    private String schemaVersion;
    private CloudGraphContentMetadata contentMetadata;
    /**
     * Raised by fromDto(Property) when an ENTITY or ENTITY[] property type can't be mapped; never
     * cleared once set.
     */
    private boolean blockSaveToCloud = false;
    /**
     * Caps each of the four counters below, so each kind of mapping message is logged at most five
     * times per reader instance.
     */
    private final int maxLogCount = 5;
    /**
     * These counters are never reset, so the caps apply across every read made with the same
     * instance.
     */
    private int nullOrEmptyCount = 0;
    private int exceptionCount = 0;
    private int resultingTypeCount = 0;
    private int compositesCount = 0;

    public NeoJsonReader(GraphID elneroGraphID, GraphID cloudGraphID, boolean editable, String cloudGraphVersion) {
        this.elneroGraphID = elneroGraphID;
        this.cloudGraphID = cloudGraphID;
        this.editable = editable;
        this.cloudGraphVersion = cloudGraphVersion;
    }

    public GraphID getCloudGraphID() {
        return this.cloudGraphID;
    }

    /**
     * After a read this may differ from the ID given to the constructor, because a blocked save
     * replaces it.
     */
    public GraphID getElneroGraphID() {
        return this.elneroGraphID;
    }

    /**
     * Can turn false after a read, when a blocked save forces read-only mode.
     */
    public boolean isEditable() {
        return this.editable;
    }

    public String getCloudGraphVersion() {
        return this.cloudGraphVersion;
    }

    public String getGraphName() {
        return this.graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Returns the field itself, so the caller sees and can change the reader's own map.
     */
    public Map<ElneroEntity, CloudAttachments> getAttachmentProperties() {
        return attachmentProperties;
    }

    public CloudGraphContentMetadata getContentMetadata() {
        return contentMetadata;
    }

    /**
     * Null until a read has run; after a read it holds the document's version, or the text of
     * SCHEMA_VERSION_0_0_0 when the document gave none.
     */
    public String getSchemaVersion() {
        return this.schemaVersion;
    }

    /**
     * Production path: passes a null factory, so the graph store is used and index 0 of the result
     * holds the Boolean blockSaveToCloud flag, returned here as true when saving back is blocked.
     */
    public boolean readFromString(String graphJson) throws Exception {
        Object[] result = readFromString(graphJson, null);
        return (Boolean) result[0];
    }

    /**
     * A null factory builds and fills a real graph and returns {blockSaveToCloud}; a non-null
     * factory skips every graph store call and returns {entities, links} instead. Exceptions from
     * JSON parsing or entity and link conversion propagate to the caller.
     */
    @Deprecated
    public Object[] readFromString(String graphJson, EntityFactory unitTestEntityFactory) throws Exception {

        // Jackson throws here when the text is not valid JSON or does not fit CloudGraphContent.
        CloudGraphContent graph = mapper.readValue(graphJson, CloudGraphContent.class);
        this.schemaVersion = graph.getSchemaVersion();
        // A document without a schema version is treated as the oldest schema.
        if (schemaVersion == null) {
            schemaVersion = CloudGraphSchemaVersion.SCHEMA_VERSION_0_0_0.toString();
        }
        graphName = graph.getName();
        contentMetadata = graph.getMetadata();

        // The target graph is created before entity conversion, using the ID passed to the
        // constructor.
        if (unitTestEntityFactory == null) {
            GraphFactory.getDefault().createGraph(elneroGraphID, false, false);
        }

        // entityIds is collected so the link loop can drop links whose endpoints are not in this
        // document; ArrayList.contains makes that check linear per endpoint.
        List<ElneroEntity> entities = new ArrayList<ElneroEntity>();
        List<EntityID> entityIds = new ArrayList<EntityID>();
        for (Entity entity : graph.getEntities()) {
            // Conversion also fills attachmentProperties and pinnedEntities, and may raise
            // blockSaveToCloud while typing properties.
            ElneroEntity elneroEntity = unitTestEntityFactory == null ? fromDto(entity, EntityFactory.getDefault()) : fromDto(entity, unitTestEntityFactory);
            entities.add(elneroEntity);
            entityIds.add(elneroEntity.getID());
        }

        // The flag is only raised while properties are converted, so this check has to follow the
        // entity loop. When it is raised, a fresh graph ID replaces the one passed in, and
        // everything from here on is written to that new graph. Callers must read
        // getElneroGraphID() after reading to find where the content went.
        if(blockSaveToCloud){
            // The graph created earlier under the old ID is not written to again by this method.
            this.elneroGraphID = GraphID.create();
            if (unitTestEntityFactory == null) {
                GraphFactory.getDefault().createGraph(elneroGraphID, false, false);
            }

            // If block save flag is on, force readonly mode.
            if(editable){
                editable = false;
            }
        }

        if (unitTestEntityFactory == null) {
            // Both calls use elneroGraphID as it stands after the block check, so the content
            // lands in the replacement graph when one was created.
            GraphStoreWriter.initForCloud(elneroGraphID);
            GraphStoreWriter.addEntities(elneroGraphID, entities);
        }

        // LinkedHashMap keeps links in JSON order when they are handed to the writer.
        Map<ElneroLink, LinkEntityIDs> links = new LinkedHashMap<ElneroLink, LinkEntityIDs>();
        for (Link link : graph.getLinks()) {
            ElneroLink elneroLink = fromDto(link);

            // Endpoints are parsed from the link DTO, not taken from the converted ElneroLink.
            EntityID from = EntityID.parse(link.getFromId());
            EntityID to = EntityID.parse(link.getToId());
            LinkEntityIDs entityIDs = new LinkEntityIDs(from, to);

            // A link is kept only if both endpoints are entities of this document; otherwise it is
            // logged and left out, while the rest of the read continues.
            if (entityIds.contains(from) && entityIds.contains(to)) {
                links.put(elneroLink, entityIDs);
            } else {
                LOG.log(Level.WARNING, "One or both of the entities not found: {0}, {1}", new Object[]{from, to});
            }
        }

        if (unitTestEntityFactory == null) {
            GraphStoreWriter.addLinks(elneroGraphID, links);
            // The store is looked up after the links have been written, so pinning and refresh act
            // on the filled graph.
            GraphStore graphStore = GraphStoreRegistry.getDefault().forGraphID(elneroGraphID);
            // Pinning is skipped when no entity carried a pinned property; a store failure here is
            // logged and the read still succeeds.
            if (!pinnedEntities.isEmpty()) {
                try {
                    GraphStructureWriter structureWriter = graphStore.getGraphStructureStore().getStructureWriter();
                    structureWriter.setPinned(pinnedEntities);
                } catch (GraphStoreException ex) {
                    LOG.log(Level.WARNING, "Could not set pinned entities: {0}", ex.getMessage());
                }
            }
            graphStore.refresh();
            // Returns whether saving back to the cloud is blocked.
            return new Object[]{blockSaveToCloud};
        } else {
            // Used only for unit tests.
            return new Object[]{entities, links};
        }

    }

    /**
     * Builds the entity from its declared type and parsed ID, copies ordinary properties, then
     * applies special ones. The VALUE step must follow the property loop because it looks up a
     * property already set on the entity.
     */
    private ElneroEntity fromDto(Entity entity, EntityFactory entityFactory) throws Exception {
        EntityID entityId = EntityID.parse(entity.getId());
        String type = entity.getType();
        ElneroEntity elneroEntity = entityFactory.createInstance(type, false, entityId, false);
        List<Property> properties = entity.getProperties();
        for (Property property : properties) {

            //if the property is attachments
            if (ATTACHMENTS.getId().equals(property.getType())) {
                
                Object value = property.getValue();

                //convert the value to CloudAttachments
                CloudAttachments atts = mapper.convertValue(value, CloudAttachments.class);
                
                attachmentProperties.put(elneroEntity, atts);
                continue;
            }

            // A property counts as special only if its id is known and its target is ElneroEntity;
            // a link-only special property on an entity is copied as an ordinary value.
            if (!isSpecialProperty(property, ElneroEntity.class)) {
                PropertyDescriptor pd = fromDto(property);
                Object value = toClientValue(pd, property);
                elneroEntity.setValue(pd, value);
            }
        }

        // VALUE holds the id of another property; if the entity has no property with that id, get
        // returns null, map yields empty and the value property is left unchanged.
        getSpecialProperty(properties, VALUE)
                .map(prop -> (String) prop.getValue())
                .filter(Objects::nonNull)
                .map(propId -> elneroEntity.getProperties().get(propId))
                .ifPresent(value -> elneroEntity.setValueProperty(value));

        getSpecialProperty(properties, DISPLAY_VALUE)
                .map(prop -> (String) prop.getValue())
                .filter(Objects::nonNull)
                .ifPresent(value -> elneroEntity.setDisplayValueExpression(value));

        // The web bookmark wins only when it parses: 5 or "5" sets bookmark 5 and the flag, but
        // "x" or a boolean leaves the flag false so the legacy BOOKMARK is tried.
        AtomicBoolean bookmarkSet = new AtomicBoolean(false);
        getSpecialProperty(properties, BOOKMARK_FROM_WEB)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof Number) {
                        elneroEntity.setBookmark(((Number) value).intValue());
                        bookmarkSet.set(true);
                    } else if (value instanceof String) {
                        try {
                            elneroEntity.setBookmark(Integer.valueOf((String) value));
                            bookmarkSet.set(true);
                        } catch (NumberFormatException ex) {
                            LOG.log(Level.WARNING, "Could not parse bookmark# value: {0}", value);
                        }
                    }
                });

        if (!bookmarkSet.get()) {
            getSpecialProperty(properties, BOOKMARK)
                    .ifPresent(prop -> {
                        Object value = prop.getValue();
                        if (value instanceof Number) {
                            elneroEntity.setBookmark(((Number) value).intValue());
                        } else if (value instanceof String) {
                            try {
                                elneroEntity.setBookmark(Integer.valueOf((String) value));
                            } catch (NumberFormatException ex) {
                                LOG.log(Level.WARNING, "Could not parse bookmark value: {0}", value);
                            }
                        }
                    });
        }

        // Unlike bookmark, the web notes win whenever the property exists, even with a null value,
        // because the flag is set unconditionally.
        AtomicBoolean notesSet = new AtomicBoolean(false);
        getSpecialProperty(properties, NOTES_FROM_WEB)
                .ifPresent(prop -> {
                    elneroEntity.setNotes((String) prop.getValue());
                    notesSet.set(true);
                });

        if (!notesSet.get()) {
            getSpecialProperty(properties, NOTES)
                    .ifPresent(prop -> elneroEntity.setNotes((String) prop.getValue()));
        }

        // The value is cast to Boolean, so any other JSON type throws ClassCastException and
        // aborts the read.
        getSpecialProperty(properties, SHOW_NOTES)
                .ifPresent(prop -> elneroEntity.setShowNotes((Boolean) prop.getValue()));

        // Weight has no web variant; numbers are truncated by intValue (2.9 becomes 2), and an
        // IllegalArgumentException from setWeight is logged rather than thrown.
        getSpecialProperty(properties, WEIGHT)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof Number) {
                        try {
                            elneroEntity.setWeight(((Number) value).intValue());
                        } catch (IllegalArgumentException ex) {
                            LOG.log(Level.WARNING, "Could not parse weight value (1): {0}", value);
                        }
                    } else if (value instanceof String) {
                        try {
                            elneroEntity.setWeight(Integer.valueOf((String) value));
                        } catch (NumberFormatException ex) {
                            LOG.log(Level.WARNING, "Could not parse weight value (2): {0}", value);
                        }
                    }
                });

        // A string IMAGE property wins; a non-string one leaves imageSet false.
        AtomicBoolean imageSet = new AtomicBoolean(false);
        getSpecialProperty(properties, IMAGE)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof String) {
                        elneroEntity.setImageExpression((String)value);
                        imageSet.set(true);
                    }
                });

        if (!imageSet.get()) {
            getProperty(properties, ICON_PROPERTY_NAME_FROM_WEB)
                    .ifPresent(prop -> {
                        Object value = prop.getValue();
                        if (value instanceof String) {
                            // The expression is set to the property id itself, not to the value
                            // that property holds.
                            elneroEntity.setImageExpression(ICON_PROPERTY_NAME_FROM_WEB);
                        }
                    });

        }

        // Display elements on the DTO take precedence over the DISPLAY_INFO property; a null or
        // empty list counts as absent.
        AtomicBoolean displayInfoSet = new AtomicBoolean(false);
        List<DisplayElements> displayElements = entity.getDisplayElements();
        if (displayElements != null && !displayElements.isEmpty()) {
            DisplayInformationCollection displayInfo = new DisplayInformationCollection();
            for (DisplayElements displayElement : displayElements) {
                DisplayInformation info = new DisplayInformation(displayElement.getName(), displayElement.getValue());
                displayInfo.add(info);
            }
            elneroEntity.setDisplayInformation(displayInfo);
            displayInfoSet.set(true);
        }
        if (!displayInfoSet.get()) {
            getSpecialProperty(properties, DISPLAY_INFO)
                    .ifPresent(prop -> {
                        DisplayInformationCollection displayInfo = new DisplayInformationCollection();
                        // Jackson turns untyped JSON arrays and objects into ArrayList and
                        // LinkedHashMap, so DISPLAY_INFO is read as a list of maps with "name" and
                        // "value" keys.
                        ArrayList displayInfoData = (ArrayList) prop.getValue();
                        for (Object entry : displayInfoData) {
                            LinkedHashMap entryObj = (LinkedHashMap) entry;
                            DisplayInformation info = new DisplayInformation((String) entryObj.get("name"), (String) entryObj.get("value"));
                            displayInfo.add(info);
                        }
                        elneroEntity.setDisplayInformation(displayInfo);
                    });
        }

        getSpecialProperty(properties, OVERLAYS)
                .ifPresent(prop -> {
                    ArrayList overlays = new ArrayList();
                    // If the value isn't an ArrayList the cast failure is logged and the empty
                    // list is iterated, so no overlays are added.
                    try {
                        overlays = (ArrayList) prop.getValue();
                    } catch (ClassCastException ex) {
                        LOG.log(Level.WARNING, "Could not parse overlays value: {0}", prop.getValue());
                    }

                    overlays.forEach((Consumer<LinkedHashMap>) overlay -> {
                        String position = (String) overlay.get("position");
                        // The position code is the first letter of the first word plus, for
                        // exactly two words, the first letter of the second: "top_left" gives
                        // "tl", "center" gives "c", and a three-word value keeps only its first
                        // letter.
                        String[] positionWords = position.split("_");
                        String positionCode = String.valueOf(positionWords[0].charAt(0));
                        if (positionWords.length == 2) {
                            positionCode += positionWords[1].charAt(0);
                        }

                        OverlayDescriptor overlayDescriptor = new OverlayDescriptor(
                                (String) overlay.get("propertyName"),
                                positionCode,
                                (String) overlay.get("type")
                        );
                        elneroEntity.addOverlay(overlayDescriptor);
                    });
                });

        getSpecialProperty(properties, PINNED_FROM_WEB)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    // Booleans are stored directly; for strings Boolean.valueOf yields true only
                    // for "true" in any case, so "yes" pins the entity as false rather than
                    // failing.
                    if (value instanceof Boolean) {
                        pinnedEntities.put(elneroEntity.getID(), (Boolean) value);
                    } else if (value instanceof String) {
                        try {
                            pinnedEntities.put(elneroEntity.getID(), Boolean.valueOf((String) value));
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Could not parse pinned value: {0}", value);
                        }
                    }
                });

        return elneroEntity;
    }

    /**
     * The link type is chosen by whether a TRANSFORM_ID special property is present; ordinary
     * properties are copied first and special ones applied after.
     */
    private ElneroLink fromDto(Link link) throws Exception {
        LinkID linkId = LinkID.parse(link.getId());
        List<Property> properties = link.getProperties();
        boolean isTransformLink = getSpecialProperty(properties, TRANSFORM_ID).isPresent();
        String type = isTransformLink
                ? "elnero.link.transform-link"
                : "elnero.link.manual-link";
        ElneroLink elneroLink = LinkFactory.getDefault().createInstance(type, linkId, false);
        for (Property property : properties) {
            if (!isSpecialProperty(property, ElneroLink.class)) {
                PropertyDescriptor pd = fromDto(property);
                Object value = toClientValue(pd, property);
                elneroLink.setValue(pd, value);
            }
        }

        AtomicBoolean colorSet = new AtomicBoolean(false);
        // A web color wins only if Converter gives a non-null Color, since a null result empties
        // the Optional and the legacy COLOR is then tried.
        getSpecialProperty(properties, COLOR_FROM_WEB)
                .map(prop -> (Color) Converter.convert(prop.getValue(), Color.class))
                .ifPresent(color -> {
                    elneroLink.setColor(color);
                    colorSet.set(true);
                });

        if (!colorSet.get()) {
            getSpecialProperty(properties, COLOR)
                    .map(prop -> (Color) Converter.convert(prop.getValue(), Color.class))
                    .ifPresent(color -> elneroLink.setColor(color));
        }

        // The label is written to a different property depending on link type: the transform label
        // or the manual link's type.
        String labelPropertyId = isTransformLink
                ? "elnero.link.label"
                : "elnero.link.manual.type";

        AtomicBoolean labelSet = new AtomicBoolean(false);
        // The web label wins whenever present, whatever its value.
        getSpecialProperty(properties, LABEL_FROM_WEB)
                .ifPresent(prop -> {
                    setProperty(elneroLink, labelPropertyId, prop.getValue());
                    labelSet.set(true);
                });

        if (!labelSet.get()) {
            getSpecialProperty(properties, LABEL)
                    .ifPresent(prop -> setProperty(elneroLink, labelPropertyId, prop.getValue()));
        }

        getSpecialProperty(properties, DESCRIPTION)
                .ifPresent(prop -> setProperty(elneroLink, "elnero.link.manual.description", prop.getValue()));

        // Show label has no web variant; numbers and numeric strings are accepted, and anything
        // else is ignored.
        getSpecialProperty(properties, SHOW_LABEL)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof Number) {
                        elneroLink.setShowLabel(((Number) value).intValue());
                    } else if (value instanceof String) {
                        try {
                            elneroLink.setShowLabel(Integer.parseInt((String) value));
                        } catch (NumberFormatException ex) {
                            LOG.log(Level.WARNING, "Could not parse show label: {0}", value);
                        }
                    }
                });

        AtomicBoolean styleSet = new AtomicBoolean(false);
        // Same precedence as bookmark: only a web style that parses sets the flag, otherwise the
        // legacy STYLE is tried.
        getSpecialProperty(properties, STYLE_FROM_WEB)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof Number) {
                        elneroLink.setStyle(((Number) value).intValue());
                        styleSet.set(true);
                    } else if (value instanceof String) {
                        try {
                            elneroLink.setStyle(Integer.valueOf((String) value));
                            styleSet.set(true);
                        } catch (NumberFormatException ex) {
                            LOG.log(Level.WARNING, "Could not parse style value: {0}", value);
                        }
                    }
                });
        if (!styleSet.get()) {
            getSpecialProperty(properties, STYLE)
                    .ifPresent(prop -> {
                        Object value = prop.getValue();
                        if (value instanceof Number) {
                            elneroLink.setStyle(((Number) value).intValue());
                        } else if (value instanceof String) {
                            try {
                                elneroLink.setStyle(Integer.valueOf((String) value));
                            } catch (NumberFormatException ex) {
                                LOG.log(Level.WARNING, "Could not parse style value: {0}", value);
                            }
                        }
                    });
        }

        AtomicBoolean thicknessSet = new AtomicBoolean(false);
        // Thickness follows the same rule as style: an unparsable or non-numeric web value falls
        // back to THICKNESS.
        getSpecialProperty(properties, THICKNESS_FROM_WEB)
                .ifPresent(prop -> {
                    Object value = prop.getValue();
                    if (value instanceof Number) {
                        elneroLink.setThickness(((Number) value).intValue());
                        thicknessSet.set(true);
                    } else if (value instanceof String) {
                        try {
                            elneroLink.setThickness(Integer.valueOf((String) value));
                            thicknessSet.set(true);
                        } catch (NumberFormatException ex) {
                            LOG.log(Level.WARNING, "Could not parse thickness value: {0}", value);
                        }
                    }
                });
        if (!thicknessSet.get()) {
            getSpecialProperty(properties, THICKNESS)
                    .ifPresent(prop -> {
                        Object value = prop.getValue();
                        if (value instanceof Number) {
                            elneroLink.setThickness(((Number) value).intValue());
                        } else if (value instanceof String) {
                            try {
                                elneroLink.setThickness(Integer.valueOf((String) value));
                            } catch (NumberFormatException ex) {
                                LOG.log(Level.WARNING, "Could not parse thickness value: {0}", value);
                            }
                        }
                    });
        }

        // The four transform properties map one-to-one onto link properties; setProperty turns any
        // failure into a RuntimeException that ends the read.
        getSpecialProperty(properties, TRANSFORM_ID)
                .ifPresent(prop -> setProperty(elneroLink, "elnero.link.transform.name", prop.getValue()));

        getSpecialProperty(properties, TRANSFORM_NAME)
                .ifPresent(prop -> setProperty(elneroLink, "elnero.link.transform.display-name", prop.getValue()));

        getSpecialProperty(properties, TRANSFORM_VERSION)
                .ifPresent(prop -> setProperty(elneroLink, "elnero.link.transform.version", prop.getValue()));

        getSpecialProperty(properties, TRANSFORM_DATE)
                .ifPresent(prop -> setProperty(elneroLink, "elnero.link.transform.run-date", prop.getValue()));

        return elneroLink;
    }

    /**
     * True only when the id is a known special property and its target equals the given class, so
     * the same id can be special on entities but ordinary on links.
     */
    private boolean isSpecialProperty(Property property, Class target) {
        Optional<NeoSpecialProperty> prop = NeoSpecialProperty.get(property.getId());
        return prop.isPresent() && prop.get().getTarget().equals(target);
    }

    private Optional<Property> getSpecialProperty(List<Property> properties, NeoSpecialProperty specialProperty) {
        return getProperty(properties, specialProperty.getId());
    }

    /**
     * With duplicate ids findAny may return any of the matches; an empty list gives an empty
     * Optional.
     */
    private Optional<Property> getProperty(List<Property> properties, String propertyId) {
        return properties.stream().filter(prop -> prop.getId().equals(propertyId)).findAny();
    }

    /**
     * Looks up the descriptor on the link by id, converts the raw value with toClientValue and
     * stores it, wrapping checked exceptions as unchecked.
     */
    private void setProperty(ElneroLink link, String propertyId, Object value) {
        try {
            PropertyDescriptor property = link.getProperties().get(propertyId);
            value = toClientValue(property, value);
            link.setValue(property, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resolves the property's type name in TypeRegistry; unknown names are mapped through
     * EntityPropTypeMapping, and a null, empty or failed mapping falls back to string. A list
     * value adds "[]", so a list that maps to "int" becomes "int[]", and a failed one "string[]".
     */
    private DisplayDescriptor fromDto(Property property) {
        String id = property.getId();
        String displayName = property.getDisplayName();
        TypeRegistry typeRegistry = TypeRegistry.getDefault();
        String propType = property.getType();
        TypeDescriptor clientType = typeRegistry.getType(propType);
        if (clientType == null) {
            Object value = property.getValue();
            boolean isArray = value != null && (value instanceof List);

            // Stays "string" if the mapping call throws, which is also the value shown in the
            // exception log.
            String v2PropType = "string";
            boolean fallbackToString = false;
            try {
                EntityPropTypeMapping mapping = EntityPropTypeMapping.getDefault();
                v2PropType = mapping.getV2PropTypeName(propType, isArray, false, value);
                if (StringUtilities.isNullOrEmpty(v2PropType)) {
                    fallbackToString = true;
                    if (nullOrEmptyCount < maxLogCount) {
                        LOG.log(Level.WARNING, "NullOrEmpty: Could not map property of type: {0}, isArray: {1}, id: {2}, displayName: {3}, v2PropType: {4}", new Object[]{propType, isArray, id, displayName,v2PropType});
                        nullOrEmptyCount++;
                    }
                }
            } catch (Exception ex) {
                fallbackToString = true;
                if (exceptionCount < maxLogCount) {
                    LOG.log(Level.WARNING, "Exception: Could not map property of type: {0}, isArray: {1}, id: {2}, displayName: {3}, v2PropType: {4}", new Object[]{propType, isArray, id, displayName, v2PropType});
                    exceptionCount++;
                }
            }

            if(fallbackToString){
                // Unmappable ENTITY or ENTITY[] types are the only fallback that raises
                // blockSaveToCloud; other unmapped types just become string.
                if("ENTITY[]".equalsIgnoreCase(propType) || "ENTITY".equalsIgnoreCase(propType)){
                    blockSaveToCloud = true;
                    if (compositesCount < maxLogCount) {
                        LOG.log(Level.WARNING, "Composite: Could not map property of type: {0}, isArray: {1}, id: {2}, displayName: {3}, v2PropType: {4}", new Object[]{propType, isArray, id, displayName,v2PropType});
                        compositesCount++;
                    }
                }
                v2PropType = "string";
                // Rewrites the DTO's own type to "STRING", so the change is visible to anything
                // that later reads this Property object.
                property.setType("STRING");
            }

            if(isArray){
                v2PropType = v2PropType + "[]";
            }
            if (fallbackToString && resultingTypeCount < maxLogCount) {
                LOG.log(Level.INFO,"Resulting type: {0}", v2PropType);                      
                resultingTypeCount++;
            }              
            clientType = typeRegistry.getType(v2PropType);
        }
        
        // The descriptor carries the Java class of the resolved type together with the original id
        // and display name.
        Class type = clientType.getType();
        return new DisplayDescriptor(type, id, displayName);
    }

    private Object toClientValue(PropertyDescriptor pd, Property property) throws Exception {
        Object value = property.getValue();
        return toClientValue(pd, value);
    }

    /**
     * Converts a raw JSON value to the client type: lists become arrays of the type's component
     * class, and single values are adjusted by type name before partMapReader translates them. A
     * null type skips the per-name cases but still reaches the translator.
     */
    private Object toClientValue(PropertyDescriptor pd, Object value) throws Exception {
        TypeDescriptor type = TypeRegistry.getDefault().getType(pd.getType());

        if (value instanceof List) {
            List list = (List) value;
            Object[] valueArr = list.toArray();
            value = Converter.changeArrayType(valueArr, type.getType().getComponentType(), true);
        } else if (type != null) {
            String typeName = type.getTypeName();
            if ("timespan".equals(typeName)) {
                if (value == null) {
                    value = null;
                } else if (value instanceof Integer) {
                    value = ((Integer) value).longValue();
                }
            } else if ("date".equals(typeName)) {
                if (value == null) {
                    value = null;
                } else if (value instanceof Long) {
                    value = Long.toString((long) value);
                }
            } else if ("url".equals(typeName)) {
                if (value == null) {
                    // Null and empty URLs return at once, so they skip translatePropertyValue.
                    return null;
                } else if (value instanceof String && StringUtilities.isNullOrEmpty((String) value)) {
                    return null;
                }
            } else if ("datetime".equals(typeName)) {
                if (value == null) {
                    value = null;
                } else if (value instanceof String) {
                    if (StringUtilities.isNullOrEmpty((String) value)) {
                        value = null;
                    } else {
                        // Non-empty datetime strings are parsed by DateTime and replaced by their
                        // getTime() result; an empty string becomes null.
                        value = DateTime.parse((String) value).getTime();
                    }
                }
            } else if ("double".equals(typeName) && (value instanceof String) && "<empty>".equals(value)) {
                // The literal text "<empty>" in a double property is read as no value.
                value = null;
            }
        }

        value = partMapReader.translatePropertyValue(type, value);

        return value;
    }

}
