/*
 * Fixed table of the special properties the cloud serializer writes beside ordinary ones. Each
 * constant holds its wire id, a display name, the class of its value, and whether it belongs to an
 * entity or a link. NeoJsonWriter takes the id and value class from here to build each special
 * property DTO, and matches the attachments value class to exclude ordinary attachment properties.
 * Ids ending in "#" and the full "elnero.link.*" ids are separate constants from their short-id
 * counterparts, and get tells them apart by exact id.
 */
package com.elnero.cloud.serializer;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.typing.DisplayDescriptor;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.typing.types.DateTime;
import com.paterva.elnero.typing.types.DisplayInformationCollection;
import com.paterva.elnero.typing.types.Overlays;

import java.awt.Color;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Ids in the table are all distinct, so a lookup by id finds at most one constant.
 */
public enum NeoSpecialProperty {    
    VALUE                 ("value"               , "Value"              , String.class            , ElneroEntity.class),
    DISPLAY_VALUE         ("displayValue"        , "Display Value"      , String.class            , ElneroEntity.class),
    BOOKMARK              ("bookmark"            , "Bookmark"           , Long.class              , ElneroEntity.class),
    /**
     * Differs from BOOKMARK only by the trailing "#" in the id; both share the display name and
     * type.
     */
    BOOKMARK_FROM_WEB     ("bookmark#"           , "Bookmark"           , Long.class              , ElneroEntity.class),
    NOTES                 ("notes"               , "Notes"              , String.class            , ElneroEntity.class),
    NOTES_FROM_WEB        ("notes#"              , "Notes"              , String.class            , ElneroEntity.class),
    SHOW_NOTES            ("showNotes"           , "Show Notes"         , Boolean.class           , ElneroEntity.class),
    WEIGHT                ("weight"              , "Weight"             , Long.class              , ElneroEntity.class),
    IMAGE                 ("image"               , "Image"              , String.class            , ElneroEntity.class),
    DISPLAY_INFO          ("displayinfo"         , "Display Info"       , DisplayInformationCollection.class , ElneroEntity.class),
    ATTACHMENTS           ("attachments"         , "Attachments"        , Attachments.class       , ElneroEntity.class),
    OVERLAYS              ("overlays"            , "overlays"           , Overlays.class          , ElneroEntity.class),
    PINNED_FROM_WEB       ("pinned#"             , "Pinned"             , Boolean.class           , ElneroEntity.class),
    
    LABEL                 ("label"               , "Label"              , String.class            , ElneroLink.class),
    /**
     * Its id is the full link property name, so get("elnero.link.label") returns this constant,
     * not LABEL.
     */
    LABEL_FROM_WEB        ("elnero.link.label"  , "Label"              , String.class            , ElneroLink.class),
    /**
     * Typed Long, so the writer resolves its descriptor the same way as the other Long specials.
     */
    SHOW_LABEL            ("showLabel"           , "Show Label"         , Long.class              , ElneroLink.class),
    COLOR                 ("color"               , "Color"              , Color.class             , ElneroLink.class),
    COLOR_FROM_WEB        ("elnero.link.color"  , "Color"              , Color.class             , ElneroLink.class),
    STYLE                 ("style"               , "Style"              , Long.class              , ElneroLink.class),
    STYLE_FROM_WEB        ("elnero.link.style"  , "Style"              , Long.class              , ElneroLink.class),
    THICKNESS             ("thickness"           , "Thickness"          , Long.class              , ElneroLink.class),
    THICKNESS_FROM_WEB    ("elnero.link.thickness", "Thickness"        , Long.class              , ElneroLink.class),
    DESCRIPTION           ("description"         , "Description"        , String.class            , ElneroLink.class),
    TRANSFORM_ID          ("transformId"         , "Transform ID"       , String.class            , ElneroLink.class),
    TRANSFORM_NAME        ("transformName"       , "Transform Name"     , String.class            , ElneroLink.class),
    TRANSFORM_VERSION     ("transformVersion"    , "Transform Version"  , String.class            , ElneroLink.class),
    TRANSFORM_DATE        ("transformDate"       , "Transform Date"     , DateTime.class          , ElneroLink.class),
    ;
    
    /**
     * Linear scan comparing exact, case-sensitive ids; an unknown or null name yields an empty
     * Optional.
     */
    public static Optional<NeoSpecialProperty> get(String name) {
        return Stream.of(NeoSpecialProperty.values()).filter(prop -> prop.getId().equals(name)).findAny();
    }
    
    private final String id;
    private final String displayName;
    /**
     * Besides choosing the type descriptor, the ATTACHMENTS type is what the writer compares
     * against to leave ordinary attachment properties out.
     */
    private final Class type;
    /**
     * Records whether the property belongs to an entity or a link.
     */
    private final Class target;
    
    private NeoSpecialProperty(String id, String displayName, Class type, Class target) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.target = target;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Class getType() {
        return type;
    }
    
    public Class getTarget() {
        return target;
    }
    
    /**
     * Every special property except ATTACHMENTS is marked hidden in its display descriptor.
     */
    public DisplayDescriptor toDisplayDescriptor() {
        DisplayDescriptor dd = new DisplayDescriptor(getType(), getId(), getDisplayName());
        dd.setHidden(this != NeoSpecialProperty.ATTACHMENTS);
        return dd;
    }
}
