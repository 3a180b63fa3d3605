/*
 * Builds a string-keyed map for one crash report, holding its code and stack trace both as map
 * entries and as fields, next to the owning Config.
 */
package com.apptimize;

import java.util.HashMap;

class CrashReportMap extends HashMap<String, Object> {
    final Config owner;
    final String code, stackTrace;
    /**
     * Decoded once when the class loads and shared by every instance.
     */
    private static final String[] keys = { decode(""), decode("") };

    CrashReportMap(final Config owner, final String code, final String stackTrace) {
        super();
        this.owner = owner;
        this.code = code;
        this.stackTrace = stackTrace;
        // keys[1] receives the code and keys[0] the stack trace, so the map is complete as soon as
        // construction returns.
        put(keys[1], code);
        put(keys[0], stackTrace);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each char is XORed with a mask chosen by its index modulo 5; for example, index 7 gives
        // 7 % 5 = 2 and so mask 74. The result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
