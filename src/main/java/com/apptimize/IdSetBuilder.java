/*
 * Fluent builder holding a set of ids and a map of attributes. build() hands the builder to
 * IdSetResult, which reads both through the static _access methods. Both references are kept
 * exactly as given and stay null if never set.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class IdSetBuilder<T extends IdSetBuilder<T>> extends AbstractBuilder<T, IdSetResult> {
    private Set<Long> ids;
    private Map<String, Object> attributes;

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    @Override
    public IdSetResult build() {
        return new IdSetResult(this);
    }

    static Set<Long> _accessIds(IdSetBuilder builder) {
        return builder.ids;
    }

    static Map _accessAttributes(IdSetBuilder builder) {
        return builder.attributes;
    }
}
