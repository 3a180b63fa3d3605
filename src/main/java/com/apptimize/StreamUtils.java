/*
 * Decodes a Base64 string to bytes using Android's default flags.
 */
package com.apptimize;

import android.util.Base64;

class StreamUtils {
    static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
