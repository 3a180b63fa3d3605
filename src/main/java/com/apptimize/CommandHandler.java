package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Callbacks for the outcomes of a server request (a parsed response with its connection and URL
 * hash, a failure, not-modified or skipped) and for changed settings.
 */
interface CommandHandler {
    void onSettingsChanged();

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash);

    void handleFailure();

    void handleNotModified();

    void handleSkipped();
}
