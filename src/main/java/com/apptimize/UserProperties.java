/*
 * Keeps a read-only copy of the given map: later changes to the caller's map do not show, and the
 * map from getAll rejects writes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class UserProperties {
    private final Map<String, Object> values;

    UserProperties(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    Map<String, Object> getAll() {
        return values;
    }
}
