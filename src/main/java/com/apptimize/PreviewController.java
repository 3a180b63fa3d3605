package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

// The runtime: downloads the metadata at the start, when the settings change and when the app comes to the
// foreground, and hands each new version to the experiment manager.
class PreviewController implements CommandHandler, AppStateListener {
    private final ExperimentManager experimentManager;
    private final ServerClient serverClient;
    private volatile long version;

    PreviewController(ExperimentManager experimentManager, ServerClient serverClient) {
        this.experimentManager = experimentManager;
        this.serverClient = serverClient;
    }

    void reset() {
        experimentManager.clearOverrides();
    }

    void fetch() {
        SdkExecutors.background.execute(() -> serverClient.fetchJson(serverClient.settings.url,
                version == 0 ? null : String.valueOf(version), new ResponseListener(this, new AtomicBoolean(), null)));
    }

    @Override
    public void onSettingsChanged() {
        fetch();
    }

    @Override
    public void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        if (response == null) {
            return;
        }
        try {
            experimentManager.setExperimentSet(ActionFactory.parse(response, Apptimize.environment));
            version = connection.getLastModified();
        } catch (JSONException | SdkException e) {
            Logger.error(ExperimentManager.TAG, "", e);
        }
    }

    @Override
    public void handleCancel() {
    }

    @Override
    public void handleComplete() {
    }

    @Override
    public void handleFinished() {
    }

    @Override
    public void onForeground() {
        fetch();
    }

    @Override
    public void onBackground(Activity activity) {
    }
}
