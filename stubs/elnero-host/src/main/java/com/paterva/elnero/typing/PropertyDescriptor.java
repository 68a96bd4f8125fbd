/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the name, type and flags of a property.
 */
package com.paterva.elnero.typing;

import java.util.Objects;

public class PropertyDescriptor {

    private final Class type;
    private final String name;
    private final String displayName;
    private boolean hidden;
    private boolean nullable = true;
    private boolean readonly;

    public PropertyDescriptor(Class type, String name, String displayName) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
    }

    public Class getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isReadonly() {
        return readonly;
    }

    /**
     * Properties are the same when their names are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyDescriptor && Objects.equals(name, ((PropertyDescriptor) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
