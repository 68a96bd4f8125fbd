/*
 * Stand-in for the Elnero desktop host, which is not part of this project: creates links with the standard link properties.
 */
package com.paterva.elnero.entity.api;

import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.core.LinkID;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.DateTime;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds one shared instance that fills its default-value map once; createInstance sets every
 * standard property on a new link from that map, so those without a default, such as the label and
 * transform ones, get null.
 */
public class LinkFactory {

    private static final LinkFactory DEFAULT = new LinkFactory();
    private static final Color DEFAULT_COLOR = new Color(0xb8b8b8);

    private final Map<String, Object> defaultValues = new HashMap<>();
    private final PropertyDescriptor[] standardProperties = {
        new PropertyDescriptor(String.class, "elnero.link.label", "Label"),
        new PropertyDescriptor(String.class, "elnero.link.manual.type", "Label"),
        new PropertyDescriptor(String.class, "elnero.link.manual.description", "Description"),
        new PropertyDescriptor(int.class, "elnero.link.show-label", "Show Label"),
        new PropertyDescriptor(Color.class, "elnero.link.color", "Color"),
        new PropertyDescriptor(int.class, "elnero.link.style", "Style"),
        new PropertyDescriptor(int.class, "elnero.link.thickness", "Thickness"),
        new PropertyDescriptor(String.class, "elnero.link.transform.name", "Transform"),
        new PropertyDescriptor(String.class, "elnero.link.transform.display-name", "Transform Name"),
        new PropertyDescriptor(String.class, "elnero.link.transform.version", "Transform Version"),
        new PropertyDescriptor(DateTime.class, "elnero.link.transform.run-date", "Date")
    };

    private LinkFactory() {
        defaultValues.put("elnero.link.show-label", 0);
        defaultValues.put("elnero.link.color", DEFAULT_COLOR);
        defaultValues.put("elnero.link.style", 0);
        defaultValues.put("elnero.link.thickness", 1);
    }

    public static LinkFactory getDefault() {
        return DEFAULT;
    }

    /**
     * A link of the type holding the standard link properties at their default values.
     */
    public ElneroLink createInstance(String typeName, LinkID id, boolean generateId) {
        ElneroLink link = new ElneroLink(id, typeName);
        for (PropertyDescriptor property : standardProperties) {
            link.setValue(property, defaultValues.get(property.getName()));
        }
        return link;
    }

    public Object getDefaultValue(String propertyName) {
        return defaultValues.get(propertyName);
    }
}
