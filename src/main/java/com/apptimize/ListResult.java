/*
 * Writes a batch event with type code 7 and name "batch", and each builder item goes through
 * Flags' toJson into one JSON array under "items".
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A batch of component events. */
class ListResult extends Flags {
    private final List<BindingList> items;

    ListResult(ListBuilder<?> builder) {
        super(builder);
        this.items = ListBuilder._accessItems(builder);
    }

    @Override
    int getType() {
        return 7;
    }

    @Override
    String getName() {
        return "batch";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        // A null item list still yields an empty array, so the "items" key is always written.
        if (items != null) {
            for (BindingList item : items) {
                array.put(toJson(item));
            }
        }
        json.put("items", array);
    }
}
