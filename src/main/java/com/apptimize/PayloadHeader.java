/*
 * A JSON object that starts out holding three integer fields, 0, 4 and 8, under keys taken from
 * its string table. Any JSONException from put is logged with a payload tag rather than thrown, so
 * construction always completes, possibly with fewer fields set. Because it extends JSONObject, it
 * can be passed wherever a JSONObject is accepted.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class PayloadHeader extends JSONObject {

    private static final String[] encodedStrings = new String[]{
            decode(""), decode(""), decode(""), decode("")
    };

    PayloadHeader() {
        try {
            // Fields are put in a fixed order, so a failure on one leaves the earlier ones in
            // place and skips the later ones.
            this.put(encodedStrings[3], 0);
            this.put(encodedStrings[1], 4);
            this.put(encodedStrings[0], 8);
        } catch (JSONException e) {
            Logger.warningTagged(LogTags.PAYLOAD, encodedStrings[2], e);
        }
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
