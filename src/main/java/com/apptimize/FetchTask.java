/*
 * Fetches the key set for one uri through the dispatcher's client, stores it in the shared index
 * on success and reports the outcome to its listener.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class FetchTask implements Runnable, ResponseCallback<Set<String>> {
    final CallbackDispatcher owner;
    final String uri;
    final FetchListener listener;

    FetchTask(CallbackDispatcher owner, String uri, FetchListener listener) {
        this.owner = owner;
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    public void run() {
        owner.dispatcher.client.fetchKeys(uri, this);
    }

    @Override
    public void onSuccess(Set<String> list, HttpURLConnection connection) {
        owner.dispatcher.index.put(uri, list);
        listener.onFetched(uri, true);
    }

    @Override
    public void onNotModified() {
        listener.onFetched(uri, false);
    }

    @Override
    public void onSkipped() {
        listener.onFetched(uri, false);
    }

    @Override
    public void onFailure() {
        listener.onFetched(uri, false);
    }
}
