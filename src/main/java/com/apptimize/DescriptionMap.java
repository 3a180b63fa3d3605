/*
 * Builds a string-keyed map that holds a description and a config, and also stores the description
 * under one fixed key, so code that reads only the map still finds it as an ordinary entry.
 */
package com.apptimize;

import java.util.HashMap;

class DescriptionMap extends HashMap<String, Object> {

    final String description;

    final Config config;

    /**
     * Set once in the static block below: each character is XORed with a mask picked by its index
     * modulo 5, and the result is interned.
     */
    private static final String KEY;

    static {
        // The key is decoded by XOR with a rolling five-value mask
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        KEY = new String(chars).intern();
    }

    DescriptionMap(Config config, String description) {
        this.config = config;
        this.description = description;
        this.put(KEY, this.description);
    }
}
