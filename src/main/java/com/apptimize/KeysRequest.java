/*
 * Reads the whole response into bytes, decodes it as UTF-8 and collects the strings of the JSON
 * array into a set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class KeysRequest extends StreamParser<Set<String>> {
    KeysRequest(ServerClient client, String endPoint) {
        super(client);
        this.url = endPoint;
        this.endPoint = endPoint;
    }

    public Set<String> parse(InputStream stream) throws IOException {
        Set<String> keys = new HashSet<>();
        try {
            JSONArray array = new JSONArray(new String(CryptoUtils.toBytes(stream), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // Duplicates collapse: ["a","b","a"] gives the set {a, b}.
                keys.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Bad JSON, or an entry that getString rejects, surfaces as an IOException, the only
            // checked type parse may throw.
            throw new IOException(e);
        }
        return keys;
    }
}
