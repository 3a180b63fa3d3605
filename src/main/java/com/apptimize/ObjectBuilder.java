/*
 * Builder that adds a name, a SyncKey and a property map to the shared builder fields and builds
 * an ObjectFlags from itself. The static readers let package code read these private fields; any
 * field never set reads as null.
 */
package com.apptimize;

import java.util.Map;

public abstract class ObjectBuilder<T extends ObjectBuilder<T>> extends AbstractBuilder<T, ObjectFlags> {
    private String name;
    private SyncKey key;
    private Map<String, Object> properties;

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    public T setKey(SyncKey key) {
        this.key = key;
        return this.self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this.self();
    }

    @Override
    public ObjectFlags build() {
        return new ObjectFlags(this);
    }

    static String _accessName(ObjectBuilder builder) {
        return builder.name;
    }

    static SyncKey _accessKey(ObjectBuilder builder) {
        return builder.key;
    }

    static Map _accessProperties(ObjectBuilder builder) {
        return builder.properties;
    }
}
