/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the wait cursor on the windows.
 */
package com.paterva.elnero.util.ui;

import java.awt.Cursor;
import java.awt.Frame;

public final class WindowUtil {

    private WindowUtil() {
    }

    public static void showWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void hideWaitCursor() {
        setCursor(Cursor.getDefaultCursor());
    }

    private static void setCursor(Cursor cursor) {
        for (Frame frame : Frame.getFrames()) {
            frame.setCursor(cursor);
        }
    }
}
