/*
 * Four outcomes of a request, where only success carries a result and its connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

interface ResponseCallback<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onNotModified();

    void onSkipped();

    void onFailure();
}
