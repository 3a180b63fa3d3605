/*
 * Set of strings filled at construction with both entries of defaultKeys, which are decoded once
 * when the class loads.
 */
package com.apptimize;

import java.util.HashSet;

final class DefaultKeywordSet extends HashSet<String> {

    static final String[] defaultKeys = {
        decode(""),
        decode("")
    };

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        // Uses the same cyclic XOR scheme with its own key table; because XOR undoes itself,
        // applying the same keys twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    DefaultKeywordSet() {
        // Insertion order has no effect on membership in a HashSet.
        add(defaultKeys[1]);
        add(defaultKeys[0]);
    }
}
