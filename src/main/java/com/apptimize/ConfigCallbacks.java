package com.apptimize;

import org.json.JSONObject;

class ConfigCallbacks implements SyncListener {
    final ViewTrackingManager manager;

    private ConfigCallbacks(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConfigReceived(JSONObject object) {
        this.manager.reporter.handleConfig(object);
    }

    @Override
    public void onResetRequested(JSONObject object) {
        this.manager.reporter.reset();
    }

    @Override
    public void onExperimentsUpdated(JSONObject object) {
        this.manager.guard.post(new ExperimentsUpdateTask(this, object));
    }

    @Override
    public void onStopRequested(JSONObject object) {
        this.manager.postUpdate();
    }

    @Override
    public void onSettingsChanged(JSONObject object) {
        this.manager.guard.post(new SettingsUpdateTask(this, object));
    }

    @Override
    public void onEventsUpdated(JSONObject object) {
        this.manager.context.update(object);
    }

    @Override
    public void onStart() {
        this.manager.postUpdate();
        this.manager.reporter.start();
    }

    ConfigCallbacks(ViewTrackingManager manager, RefreshTask refreshTask) {
        this(manager);
    }
}
