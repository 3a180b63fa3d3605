/*
 * Routes preview events to the shared ViewTrackingManager. Show and hide drive its reporter,
 * update and apply queue tasks on its tracker, select and refresh request an update, and clear
 * passes the JSON to its context.
 */
package com.apptimize;

import org.json.JSONObject;

class ConfigCallbacks implements PreviewHandler {
    final ViewTrackingManager manager;

    ConfigCallbacks(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onShow(JSONObject object) {
        this.manager.reporter.handleConfig(object);
    }

    @Override
    public void onHide(JSONObject object) {
        this.manager.reporter.reset();
    }

    @Override
    public void onUpdate(JSONObject object) {
        // The update is not handled inline; it is posted as a task that holds this callback object
        // and the JSON.
        this.manager.tracker.post(new ExperimentsUpdateTask(this, object));
    }

    @Override
    public void onSelect(JSONObject object) {
        this.manager.postUpdate();
    }

    @Override
    public void onApply(JSONObject object) {
        this.manager.tracker.post(new SettingsUpdateTask(this, object));
    }

    @Override
    public void onClear(JSONObject object) {
        this.manager.context.update(object);
    }

    @Override
    public void refresh() {
        this.manager.postUpdate();
        this.manager.reporter.start();
    }
}
