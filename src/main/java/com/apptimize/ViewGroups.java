/*
 * Reads whether a ViewGroup clips its children through getClipChildren.
 */
package com.apptimize;

import android.view.ViewGroup;

class ViewGroups {
    // whether the group clips its children (API 18+)
    static boolean clipsChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}
