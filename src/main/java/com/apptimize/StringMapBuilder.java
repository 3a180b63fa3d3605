/*
 * Builder that adds a name and a property map to the shared builder fields and builds a
 * StringMapFlags from itself. The static readers expose both fields to package code and return
 * null for any field never set.
 */
package com.apptimize;

import java.util.Map;

public abstract class StringMapBuilder<T extends StringMapBuilder<T>> extends AbstractBuilder<T, StringMapFlags> {
    private String name;
    private Map<String, Object> properties;

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this.self();
    }

    @Override
    public StringMapFlags build() {
        return new StringMapFlags(this);
    }

    static String _accessName(StringMapBuilder builder) {
        return builder.name;
    }

    static Map _accessProperties(StringMapBuilder builder) {
        return builder.properties;
    }
}
