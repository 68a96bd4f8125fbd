/*
 * Stand-in for the Elnero desktop host, which is not part of this project: an overlay drawn on an entity from one of its properties.
 */
package com.paterva.elnero.core;

import java.util.Map;
import java.util.Objects;

public class OverlayDescriptor {

    private static final Map<Character, String> POSITION_WORDS = Map.of(
            'n', "north", 's', "south", 'e', "east", 'w', "west", 'c', "center");

    private final String propertyName;
    private final String positionCode;
    private final String type;

    /**
     * @param positionCode the first letters of the position words, such as "sw" for south west
     */
    public OverlayDescriptor(String propertyName, String positionCode, String type) {
        this.propertyName = propertyName;
        this.positionCode = positionCode;
        this.type = type;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * The position in words joined by "_", such as "south_west".
     */
    public String getPosition() {
        StringBuilder words = new StringBuilder();
        for (char c : positionCode.toCharArray()) {
            words.append(words.length() == 0 ? "" : "_").append(POSITION_WORDS.getOrDefault(c, String.valueOf(c)));
        }
        return words.toString();
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OverlayDescriptor && Objects.equals(propertyName, ((OverlayDescriptor) o).propertyName)
                && Objects.equals(positionCode, ((OverlayDescriptor) o).positionCode)
                && Objects.equals(type, ((OverlayDescriptor) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyName, positionCode, type);
    }
}
