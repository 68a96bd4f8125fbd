/*
 * Stand-in for the Elnero desktop host, which is not part of this project: writes property values in the graph file's form.
 */
package com.paterva.elnero.serializers.map;

import com.paterva.elnero.core.ElneroLink;
import com.paterva.elnero.entity.api.LinkFactory;
import com.paterva.elnero.typing.Converter;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.DateTime;
import com.paterva.elnero.util.FastURL;
import java.awt.Color;
import java.lang.reflect.Array;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.Date;

public class PartMapWriter {

    /**
     * The value in the form the graph file keeps: colours as #rrggbb, dates as yyyy-MM-dd, date-times
     * as ISO-8601, URLs as text, time spans in milliseconds; arrays element by element.
     */
    public Object translateValue(Class type, Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            Object[] result = new Object[Array.getLength(value)];
            for (int i = 0; i < result.length; i++) {
                result[i] = translateValue(value.getClass().getComponentType(), Array.get(value, i));
            }
            return result;
        }
        if (value instanceof Color) {
            return Converter.convert(value, String.class);
        } else if (value instanceof Date) {
            return ((Date) value).toInstant().atZone(ZoneOffset.UTC).toLocalDate().toString();
        } else if (value instanceof DateTime || value instanceof FastURL) {
            return value.toString();
        } else if (value instanceof Duration) {
            return ((Duration) value).toMillis();
        }
        return value;
    }

    public boolean isLinkPropertyDefaultValue(ElneroLink link, PropertyDescriptor property) {
        Object defaultValue = LinkFactory.getDefault().getDefaultValue(property.getName());
        return defaultValue != null && defaultValue.equals(link.getValue(property));
    }
}
