/*
 * Adapts HTTP response outcomes to a CommandHandler, and records in a shared AtomicBoolean whether
 * the request counts as successful.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ResponseListener implements ResponseCallback<JSONObject> {

    final CommandHandler handler;
    final AtomicBoolean success;
    final String urlsHash;

    ResponseListener(CommandHandler handler, AtomicBoolean success, String urlsHash) {
        this.handler = handler;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(final JSONObject t, final HttpURLConnection connection) {
        // Success, not-modified and skipped all set the flag before delegating. Only failure
        // leaves it as the caller set it.
        success.set(true);
        // The URLs hash given at construction goes along with each successful response.
        handler.handleResponse(t, connection, urlsHash);
    }

    @Override
    public void onFailure() {
        handler.handleFailure();
    }

    @Override
    public void onNotModified() {
        success.set(true);
        handler.handleNotModified();
    }

    @Override
    public void onSkipped() {
        success.set(true);
        handler.handleSkipped();
    }

}
