/*
 * Schedules and sends uploads of results to the server. scheduleFlush arms at most one timer task
 * at a time; after interval milliseconds that task clears the pending slot, and flushNow then
 * hands a StartupTask to the shared task executor. stop cancels the timer, and a later
 * scheduleFlush makes a new one. upload builds one JSON body from the app key, guid, time, session
 * checksum, attributes, overrides, results and events, and posts it to the configured URL.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventFlusher {
    private static final String TAG = EventFlusher.class.getSimpleName();
    private static final long DEFAULT_INTERVAL = 30000;

    private final String appKey;
    private final String guid;
    private final ServerClient serverClient;
    private final Session session;
    private final ClientConfig config;
    private final long interval;
    private Timer timer;
    private TimerTask pending;
    ExperimentManager manager;

    EventFlusher(String appKey, String guid, ServerClient serverClient, Session session, Properties properties,
                 ClientConfig config) {
        this.appKey = appKey;
        this.guid = guid;
        this.serverClient = serverClient;
        this.session = session;
        this.config = config;
        Long updateInterval = ApptimizeManager.getUpdateInterval(properties);
        // A null interval from the properties falls back to 30 seconds.
        this.interval = updateInterval != null ? updateInterval : DEFAULT_INTERVAL;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    void flushNow() {
        SdkExecutors.TASKS.execute(new StartupTask(this, config));
    }

    synchronized void scheduleFlush() {
        if (pending != null) {
            // A flush is already queued, so repeated calls within one interval collapse into a
            // single flush.
            return;
        }
        if (timer == null) {
            // The timer comes from the config's task factory and is made lazily, again after each
            // stop.
            timer = config.getTaskFactory().newTimer();
        }
        pending = new TimerTask() {
            @Override
            public void run() {
                synchronized (EventFlusher.this) {
                    // The slot is cleared before flushing, so a scheduleFlush made during the
                    // flush queues the next one.
                    pending = null;
                }
                flushNow();
            }
        };
        timer.schedule(pending, interval);
    }

    synchronized void stop() {
        if (timer != null) {
            // Timer.cancel drops queued tasks but lets a task that is already running finish, so
            // one last flushNow may still happen.
            timer.cancel();
            timer = null;
        }
        pending = null;
    }

    HttpURLConnection upload(List<?> results, Object experiments, RefreshResult snapshot, Map<String, Object> attributes,
                             Map<String, Object> overrides, long time, List<?> events, Object current) {
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", appKey);
            body.put("guid", guid);
            body.put("time", time);
            body.put("session", session.getChecksum());
            body.put("attributes", JsonConverter.toJsonObject(attributes));
            body.put("overrides", JsonConverter.toJsonObject(overrides));
            body.put("results", snapshot.toJson());
            // new JSONArray(events) takes the list's elements in order.
            body.put("events", new JSONArray(events));
            return serverClient.request(serverClient.settings.url, body.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "results not encoded", e);
            config.getConfig().report(ErrorCode.JSON_PARSE, e);
            // On an encoding failure the error is logged and reported, and null tells the caller
            // that no request was made.
            return null;
        }
    }
}
