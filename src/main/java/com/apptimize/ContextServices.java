/*
 * Builds UserProperties from the device-info map; on a JSON failure it reports JSON_PARSE through
 * the config and falls back to empty properties, so callers always receive an object.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;

final class ContextServices {
    private ContextServices() {
    }

    static UserProperties create(Context context, ClientConfig config) {
        try {
            return new UserProperties(JsonConverter.toStringMap(DeviceInfo.buildDeviceInfo(context, true)));
        } catch (JSONException e) {
            config.getConfig().report(ErrorCode.JSON_PARSE, e);
            return new UserProperties(new HashMap<String, Object>());
        }
    }
}
