/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the display information of an entity.
 */
package com.paterva.elnero.core;

import java.util.ArrayList;

public class DisplayInformationCollection extends ArrayList<DisplayInformation> {
}
