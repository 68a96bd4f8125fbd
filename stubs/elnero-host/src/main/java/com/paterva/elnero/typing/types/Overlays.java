/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the overlays type of an entity.
 */
package com.paterva.elnero.typing.types;

import com.paterva.elnero.core.OverlayDescriptor;
import java.util.ArrayList;

public class Overlays extends ArrayList<OverlayDescriptor> {
}
