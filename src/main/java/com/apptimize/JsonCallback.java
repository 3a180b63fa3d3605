package com.apptimize;

import org.json.JSONObject;

public interface JsonCallback {

    void onResult(JSONObject result);

    void onCancel();

    void onComplete();
}
