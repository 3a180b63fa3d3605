/*
 * Built from a one-entry map, so the object holds only the view's integer id under "id".
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;

import org.json.JSONObject;

// the identity of a view in a snapshot
class ViewJsonObject extends JSONObject {
    ViewJsonObject(ViewBinder binder, View view) {
        super(Collections.singletonMap("id", view.getId()));
    }
}
