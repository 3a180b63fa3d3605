/*
 * Callback for a JSON message source: receives each JSONObject plus connect and disconnect
 * notices.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonCallback {

    void onMessage(JSONObject result);

    void onConnected();

    void onDisconnected();
}
