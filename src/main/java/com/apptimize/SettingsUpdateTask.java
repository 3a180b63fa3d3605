/*
 * Passes a JSON object to the manager's reporter.handleConfig and only afterwards calls
 * postUpdate, both on the running thread.
 */
package com.apptimize;

import org.json.JSONObject;

class SettingsUpdateTask implements Runnable {
    final ConfigCallbacks callbacks;
    final JSONObject object;

    SettingsUpdateTask(ConfigCallbacks callbacks, JSONObject object) {
        this.callbacks = callbacks;
        this.object = object;
    }

    @Override
    public void run() {
        callbacks.manager.reporter.handleConfig(object);
        callbacks.manager.postUpdate();
    }
}
