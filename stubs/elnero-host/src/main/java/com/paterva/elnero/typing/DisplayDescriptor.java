/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a property descriptor shown to the user.
 */
package com.paterva.elnero.typing;

public class DisplayDescriptor extends PropertyDescriptor {

    public DisplayDescriptor(Class type, String name, String displayName) {
        super(type, name, displayName);
    }
}
