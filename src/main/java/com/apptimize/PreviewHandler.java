/*
 * Handles preview messages passed as JSON objects, plus a refresh that takes no message.
 */
package com.apptimize;

import org.json.JSONObject;

interface PreviewHandler {
    void refresh();

    void onShow(JSONObject message);

    void onHide(JSONObject message);

    void onUpdate(JSONObject message);

    void onSelect(JSONObject message);

    void onApply(JSONObject message);

    void onClear(JSONObject message);
}
