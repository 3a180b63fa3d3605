/*
 * A value source whose name is the key; getKey reads that name back.
 */
package com.apptimize;

class KeySource extends ValueSource {
    KeySource(String key) {
        super(FilterRule.strings[29], key);
    }

    static String getKey(KeySource source) {
        return source.name;
    }
}
