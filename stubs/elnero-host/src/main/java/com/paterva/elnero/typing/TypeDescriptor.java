/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a property type: its name and Java class.
 */
package com.paterva.elnero.typing;

public class TypeDescriptor {

    private final String typeName;
    private final Class type;

    public TypeDescriptor(String typeName, Class type) {
        this.typeName = typeName;
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public Class getType() {
        return type;
    }
}
