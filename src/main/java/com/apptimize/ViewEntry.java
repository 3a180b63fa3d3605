/*
 * A tracked entry for a single view root, built exactly as an ActivityEntry is, with the given
 * index and state.
 */
package com.apptimize;

import android.view.View;

/**
 * The tracked entry of a single view, such as a fragment's root or an AdapterView.
 */
class ViewEntry extends ActivityEntry {
    ViewEntry(ViewTrackingManager manager, View rootView, int index, NodeState state) {
        super(manager, rootView, index, state);
    }
}
