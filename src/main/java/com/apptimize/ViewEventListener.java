/*
 * Passes ViewListener callbacks on to the view-tracking manager: a view event marks the window as
 * shown with its view, and a plain event marks it as gone.
 */
package com.apptimize;

import android.view.View;

class ViewEventListener implements ViewListener {
    final ViewTrackingManager manager;

    ViewEventListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onViewEvent(ValueHolder sender, View view) {
        this.manager.onWindowShown(sender, view);
    }

    @Override
    public void onEvent(ValueHolder sender) {
        this.manager.onWindowGone(sender);
    }
}
