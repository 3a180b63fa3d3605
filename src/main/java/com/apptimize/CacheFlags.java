/*
 * Static helpers that read the window layout flags of an activity or of a view's window, and the
 * window position of a view's parent.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/** Window flags and offsets of activities and views. */
class CacheFlags {
    static boolean logToggle;

    static int of(Activity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    static int getFlags(View view) {
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        // A root view whose layout params are not WindowManager params gives 0 flags.
        return params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).flags : 0;
    }

    /** Where the view's parent lies in its window, so that the view's own left and top become window positions. */
    static Point getOffset(View view) {
        // Stays at 0,0 when the parent is null or not a View, so a root view's own left and top
        // are used without any shift.
        int[] location = new int[2];
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).getLocationInWindow(location);
        }
        return new Point(location[0], location[1]);
    }
}
