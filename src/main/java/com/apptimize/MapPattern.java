/*
 * The test is one-way: only this pattern's keys are checked, so the other map may hold extra keys,
 * and an empty pattern matches any map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/** A map of string values that another map matches when it holds every key with an equal value. */
final class MapPattern {
    private final Map<String, String> values;

    MapPattern(Map<String, String> values) {
        this.values = values;
    }

    // 0 when the other map matches this one, else -1
    int indexOfMatch(MapPattern other, Comparator<String> comparator) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = other.values.get(entry.getKey());
            // A null value on either side fails the match, even when both sides are null.
            if (value == null || entry.getValue() == null || comparator.compare(entry.getValue(), value) != 0) {
                return -1;
            }
        }
        return 0;
    }
}
