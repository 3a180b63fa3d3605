/*
 * JSON object tied to one sync task, holding the task's client version under a fixed key from
 * construction on.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedJsonObject extends JSONObject {
    private static final String key = "";
    final SyncTask syncTask;

    KeyedJsonObject(SyncTask syncTask) throws JSONException {
        super();
        this.syncTask = syncTask;
        this.put(key, syncTask.clientVersion);
    }
}
