/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the properties of an entity or link, in the order they were added.
 */
package com.paterva.elnero.typing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class PropertyDescriptorCollection implements Iterable<PropertyDescriptor> {

    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    /**
     * Keeps the first descriptor of a name.
     */
    public void add(PropertyDescriptor property) {
        properties.putIfAbsent(property.getName(), property);
    }

    public PropertyDescriptor get(String name) {
        return properties.get(name);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public Stream<PropertyDescriptor> stream() {
        return properties.values().stream();
    }

    @Override
    public Iterator<PropertyDescriptor> iterator() {
        return properties.values().iterator();
    }
}
