/*
 * HookException whose message is a fixed prefix followed by the drawable's string form.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class DrawableMessageException extends HookException {
    private static final String prefix = decode("");

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Picks the XOR key by index modulo 5 from a table of its own; the prefix is decoded once,
        // at class load.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DrawableMessageException(Drawable drawable) {
        // String concatenation converts the drawable with String.valueOf, so a null drawable
        // appends "null" instead of throwing.
        super(prefix + drawable);
    }
}
