/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the display information property type.
 */
package com.paterva.elnero.typing.types;

public class DisplayInformationCollection extends com.paterva.elnero.core.DisplayInformationCollection {
}
