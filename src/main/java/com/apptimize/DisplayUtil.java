/*
 * Fills the given Point with the display's real size through Display.getRealSize.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.Display;

class DisplayUtil {
    public static void getRealSize(Display display, Point size) {
        display.getRealSize(size);
    }
}
