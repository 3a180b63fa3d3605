/*
 * fetch runs on the background executor and passes the held version as a version string, or null
 * while it is still 0. A response with content first updates checkedAt and hands the server sets
 * to the config store when one exists. It then parses the experiment set and records the
 * connection's last-modified time as the new version. version and checkedAt are volatile, so fetch
 * and onForeground on other threads see the latest values written by the response handlers.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

// The runtime: downloads the metadata at the start, when the settings change and when the app comes to the
// foreground (once the held version is older than the cache timeout setting, but always in developer mode), and
// hands each new version to the experiment manager and the server's lists of switched-off devices to the kill switch.
class PreviewController implements CommandHandler, AppStateListener {
    private final ExperimentManager experimentManager;
    private final ServerClient serverClient;
    private final ClientConfig environment;
    private final Long cacheTimeout;
    private final boolean developerMode;
    final Object resultListener;
    final PendingEvents pendingCalls;
    private volatile long version;
    private volatile long checkedAt;

    PreviewController(ExperimentManager experimentManager, ServerClient serverClient, ClientConfig environment, Long cacheTimeout,
            boolean developerMode, Object resultListener, PendingEvents pendingCalls) {
        this.experimentManager = experimentManager;
        this.serverClient = serverClient;
        this.environment = environment;
        this.cacheTimeout = cacheTimeout;
        this.developerMode = developerMode;
        this.resultListener = resultListener;
        this.pendingCalls = pendingCalls;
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
        // A null response returns before checkedAt is touched, so the next foreground event may
        // fetch again.
        if (response == null) {
            return;
        }
        checkedAt = environment.getTaskFactory().currentTimeMillis();
        if (Apptimize.configStore != null) {
            Apptimize.configStore.handleServerSets(response);
        }
        try {
            // version is set only after parsing succeeds, while checkedAt has already moved
            // forward, so a response that fails to parse keeps the old version and still delays
            // the next foreground fetch.
            experimentManager.setExperimentSet(ActionFactory.parse(response, environment));
            version = connection.getLastModified();
        } catch (JSONException | SdkException e) {
            Logger.error(ExperimentManager.TAG, "", e);
        }
    }

    @Override
    public void handleFailure() {
    }

    @Override
    public void handleNotModified() {
        // A not-modified answer only restarts the cache timer, and the held version and
        // experiments stay as they are.
        checkedAt = environment.getTaskFactory().currentTimeMillis();
    }

    @Override
    public void handleSkipped() {
    }

    @Override
    public void onForeground() {
        // Example: with a timeout of 60000 and checkedAt at 1000, foregrounding at 50000 skips the
        // fetch, and foregrounding at 61000 fetches; a null timeout fetches every time.
        if (developerMode || cacheTimeout == null || environment.getTaskFactory().currentTimeMillis() - checkedAt >= cacheTimeout) {
            fetch();
        }
    }

    @Override
    public void onBackground(Activity activity) {
    }
}
