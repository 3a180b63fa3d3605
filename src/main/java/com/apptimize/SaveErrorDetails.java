/*
 * A string map describing a failed save: the setting's key and the exception message, which
 * String.valueOf turns into "null" when absent.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

final class SaveErrorDetails extends HashMap<String, String> {
    SaveErrorDetails(SettingsStore store, SettingEntry<?> entry, JSONException error) {
        put("key", entry.setter.getKey());
        put("error", String.valueOf(error.getMessage()));
    }
}
