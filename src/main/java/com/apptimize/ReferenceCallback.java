/*
 * A response callback that stores only the connection of a successful request in the shared
 * reference. Not-modified, skipped and failed outcomes leave the reference holding whatever it
 * held before.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ReferenceCallback implements ResponseCallback<Void> {
    final AtomicReference<HttpURLConnection> reference;

    ReferenceCallback(ServerClient client, AtomicReference<HttpURLConnection> reference) {
        this.reference = reference;
    }

    public void onSuccess(Void result, HttpURLConnection connection) {
        reference.set(connection);
    }

    public void onNotModified() {
    }

    public void onSkipped() {
    }

    public void onFailure() {
    }
}
