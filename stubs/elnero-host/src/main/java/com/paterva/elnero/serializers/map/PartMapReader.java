/*
 * Stand-in for the Elnero desktop host, which is not part of this project: reads property values from the graph file's form.
 */
package com.paterva.elnero.serializers.map;

import com.paterva.elnero.typing.Converter;
import com.paterva.elnero.typing.TypeDescriptor;
import com.paterva.elnero.typing.types.DateTime;
import com.paterva.elnero.util.FastURL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

public class PartMapReader {

    /**
     * The value as the property's type holds it, from the form PartMapWriter writes; a value of
     * the type already, or of no known type, is kept.
     */
    public Object translatePropertyValue(TypeDescriptor type, Object value) {
        if (type == null || value == null) {
            return value;
        }
        Class target = type.getType();
        if (target.isInstance(value) || target.isArray()) {
            return value;
        }
        if (target == Date.class) {
            return value instanceof Number ? new Date(((Number) value).longValue())
                    : Date.from(LocalDate.parse(value.toString().trim()).atStartOfDay(ZoneOffset.UTC).toInstant());
        } else if (target == DateTime.class) {
            return value instanceof Number ? new DateTime(((Number) value).longValue()) : DateTime.parse(value.toString());
        } else if (target == FastURL.class) {
            return new FastURL(value.toString());
        } else if (target == Duration.class) {
            return Duration.ofMillis(((Number) Converter.convert(value, long.class)).longValue());
        } else if (target == String.class) {
            return value.toString();
        }
        Object converted = Converter.convert(value, target);
        return converted != null ? converted : value;
    }
}
