/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a link of the graph; its colour, style, thickness and show-label are standard link properties.
 */
package com.paterva.elnero.core;

import java.awt.Color;

public class ElneroLink extends ElneroPart<LinkID> {

    public ElneroLink(LinkID id, String typeName) {
        super(id, typeName);
    }

    public void setColor(Color color) {
        setStandardValue("elnero.link.color", color);
    }

    public void setShowLabel(int showLabel) {
        setStandardValue("elnero.link.show-label", showLabel);
    }

    public void setStyle(int style) {
        setStandardValue("elnero.link.style", style);
    }

    public void setThickness(int thickness) {
        setStandardValue("elnero.link.thickness", thickness);
    }

    private void setStandardValue(String propertyName, Object value) {
        setValue(getProperties().get(propertyName), value);
    }
}
