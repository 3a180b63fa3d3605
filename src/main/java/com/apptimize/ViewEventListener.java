package com.apptimize;

import android.view.View;

class ViewEventListener implements ViewListener {
    final ViewTrackingManager manager;

    private ViewEventListener(ViewTrackingManager _manager) {
        this.manager = _manager;
    }

    @Override
    public void onViewEvent(ValueHolder sender, View view) {
        ViewTrackingManager.access$3500(this.manager, sender, view);
    }

    @Override
    public void onEvent(ValueHolder sender) {
        ViewTrackingManager.access$3600(this.manager, sender);
    }
}
