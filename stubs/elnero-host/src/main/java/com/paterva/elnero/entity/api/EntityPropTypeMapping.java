/*
 * Stand-in for the Elnero desktop host, which is not part of this project: maps the property type names of other versions to this version's.
 */
package com.paterva.elnero.entity.api;

import java.util.Locale;
import java.util.Map;

public class EntityPropTypeMapping {

    private static final EntityPropTypeMapping DEFAULT = new EntityPropTypeMapping();
    private static final Map<String, String> V2_NAMES = Map.ofEntries(
            Map.entry("string", "string"), Map.entry("text", "string"), Map.entry("int", "int"),
            Map.entry("integer", "int"), Map.entry("long", "long"), Map.entry("float", "float"),
            Map.entry("double", "double"), Map.entry("number", "double"), Map.entry("boolean", "boolean"),
            Map.entry("bool", "boolean"), Map.entry("date", "date"), Map.entry("datetime", "datetime"),
            Map.entry("timespan", "timespan"), Map.entry("url", "url"), Map.entry("color", "color"));

    public static EntityPropTypeMapping getDefault() {
        return DEFAULT;
    }

    /**
     * The property type name of this version for another version's type name, without "[]";
     * null for a type with no mapping, such as an entity type.
     */
    public String getV2PropTypeName(String typeName, boolean isArray, boolean strict, Object value) {
        if (typeName == null) {
            return null;
        }
        return V2_NAMES.get(typeName.toLowerCase(Locale.ROOT).replace("[]", ""));
    }
}
