/*
 * Stand-in for the Elnero desktop host, which is not part of this project: conversion of property values between types.
 */
package com.paterva.elnero.typing;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.Map;

public final class Converter {

    private static final Map<Class, Class> PRIMITIVES = Map.of(Integer.class, int.class, Long.class, long.class,
            Float.class, float.class, Double.class, double.class, Boolean.class, boolean.class);

    private Converter() {
    }

    /**
     * The primitive class of a boxed class, else null.
     */
    public static Class getPrimitiveType(Class type) {
        return PRIMITIVES.get(type);
    }

    /**
     * Converts a string, number or colour to the given class; null when it cannot.
     */
    public static Object convert(Object value, Class type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        Class target = PRIMITIVES.getOrDefault(type, type);
        String text = value.toString().trim();
        try {
            if (target == String.class) {
                return value instanceof Color ? String.format("#%06x", ((Color) value).getRGB() & 0xFFFFFF) : text;
            } else if (target == int.class) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            } else if (target == long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            } else if (target == float.class) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
            } else if (target == double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            } else if (target == boolean.class) {
                return Boolean.valueOf(text);
            } else if (target == Color.class) {
                return value instanceof Number ? new Color(((Number) value).intValue()) : Color.decode(text);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return null;
    }

    /**
     * A new array of the component type holding each element converted.
     */
    public static Object changeArrayType(Object array, Class componentType, boolean convertElements) {
        int length = Array.getLength(array);
        Object result = Array.newInstance(componentType, length);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            Array.set(result, i, convertElements ? convert(element, componentType) : element);
        }
        return result;
    }
}
