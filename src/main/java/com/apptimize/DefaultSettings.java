/*
 * Holds optional experiment metadata (four ids, four key lists and a string map) in final fields,
 * with a JSON round trip. toJson leaves out null fields through putOpt, and fromJson reads an
 * absent or JSON-null field back as null, so null and empty stay apart: an empty tags list is
 * written as [] and read back as an empty list. DEFAULT has null ids and empty collections.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSettings {
    /**
     * The empty collections from Collections are immutable, so adding to DEFAULT's lists or map
     * throws UnsupportedOperationException.
     */
    public static final DefaultSettings DEFAULT = new DefaultSettings(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    final Long experimentId;
    final Long variantId;
    final Long userId;
    final Long sessionId;
    final List<String> tags;
    final List<String> excludedKeys;
    final List<String> enabledKeys;
    final List<String> disabledKeys;
    final Map<String, String> customAttributes;

    public DefaultSettings(Long experimentId, Long variantId, Long userId, Long sessionId, List<String> tags,
                           List<String> excludedKeys, List<String> enabledKeys, List<String> disabledKeys,
                           Map<String, String> customAttributes) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.userId = userId;
        this.sessionId = sessionId;
        // Lists and map are stored as passed in, so later changes by the caller show through.
        this.tags = tags;
        this.excludedKeys = excludedKeys;
        this.enabledKeys = enabledKeys;
        this.disabledKeys = disabledKeys;
        this.customAttributes = customAttributes;
    }

    public Map<String, String> getUrlTemplates() {
        // Returns the customAttributes map itself, which is null when the JSON had no
        // customAttributes object.
        return customAttributes;
    }

    static DefaultSettings fromJson(JSONObject json) throws JSONException {
        Map<String, String> attributes = null;
        // optJSONObject gives null for a missing key or a non-object value, and then attributes
        // stays null rather than empty.
        JSONObject custom = json.optJSONObject("customAttributes");
        if (custom != null) {
            attributes = new HashMap<>();
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Any JSONException while reading a value ends the whole parse and reaches the
                // caller.
                attributes.put(key, custom.getString(key));
            }
        }
        return new DefaultSettings(optLong(json, "experimentId"), optLong(json, "variantId"), optLong(json, "userId"),
                optLong(json, "sessionId"), optList(json, "tags"), optList(json, "excludedKeys"),
                optList(json, "enabledKeys"), optList(json, "disabledKeys"), attributes);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("experimentId", experimentId);
        json.putOpt("variantId", variantId);
        json.putOpt("userId", userId);
        json.putOpt("sessionId", sessionId);
        // An empty list is still written as an empty array; only null is left out.
        json.putOpt("tags", tags != null ? new JSONArray(tags) : null);
        json.putOpt("excludedKeys", excludedKeys != null ? new JSONArray(excludedKeys) : null);
        json.putOpt("enabledKeys", enabledKeys != null ? new JSONArray(enabledKeys) : null);
        json.putOpt("disabledKeys", disabledKeys != null ? new JSONArray(disabledKeys) : null);
        json.putOpt("customAttributes", customAttributes != null ? new JSONObject(customAttributes) : null);
        return json;
    }

    private static Long optLong(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key as well as an explicit JSON null; otherwise getLong
        // must read the value as a number or it throws.
        return json.isNull(key) ? null : json.getLong(key);
    }

    private static List<String> optList(JSONObject json, String key) throws JSONException {
        // A missing or non-array value gives null; elements are read in order with getString.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
