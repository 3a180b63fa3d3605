/*
 * Parses a config JSON object into an experiment set for the current environment, installs it on
 * the manager's experiment manager and then posts an update. If parsing fails, the error is logged
 * and neither step happens.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentsUpdateTask implements Runnable {
    final ConfigCallbacks callbacks;
    final JSONObject object;

    ExperimentsUpdateTask(ConfigCallbacks callbacks, JSONObject object) {
        this.callbacks = callbacks;
        this.object = object;
    }

    @Override
    public void run() {
        try {
            callbacks.manager.experimentManager.setExperimentSet(ActionFactory.parse(object, Apptimize.environment));
            callbacks.manager.postUpdate();
        } catch (JSONException | SdkException e) {
            Logger.warning(ViewTrackingManager.TAG, "", e);
        }
    }
}
