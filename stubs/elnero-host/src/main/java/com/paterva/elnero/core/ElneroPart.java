/*
 * Stand-in for the Elnero desktop host, which is not part of this project: an entity or link with typed property values.
 */
package com.paterva.elnero.core;

import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.PropertyDescriptorCollection;
import java.util.HashMap;
import java.util.Map;

public abstract class ElneroPart<ID extends Guid> {

    private final ID id;
    private final String typeName;
    private final PropertyDescriptorCollection properties = new PropertyDescriptorCollection();
    private final Map<String, Object> values = new HashMap<>();

    protected ElneroPart(ID id, String typeName) {
        this.id = id;
        this.typeName = typeName;
    }

    public ID getID() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }

    public PropertyDescriptorCollection getProperties() {
        return properties;
    }

    public Object getValue(PropertyDescriptor property) {
        return property == null ? null : values.get(property.getName());
    }

    /**
     * Adds the property to the part when it does not have it yet.
     */
    public void setValue(PropertyDescriptor property, Object value) {
        properties.add(property);
        values.put(property.getName(), value);
    }
}
