/*
 * Fluent builder that collects a version number and a set of ids. build() passes the builder to
 * CountSetResult, which reads the values back through the static _access methods.
 */
package com.apptimize;

import java.util.Set;

public abstract class CountSetBuilder<T extends CountSetBuilder<T>> extends AbstractBuilder<T, CountSetResult> {
    private int version;
    private Set<Long> ids;

    public T setVersion(int version) {
        this.version = version;
        return self();
    }

    public T setIds(Set<Long> ids) {
        // The set is stored by reference, so changes the caller makes to it later are still
        // visible when build() runs.
        this.ids = ids;
        return self();
    }

    @Override
    public CountSetResult build() {
        return new CountSetResult(this);
    }

    static int _accessVersion(CountSetBuilder builder) {
        return builder.version;
    }

    static Set<Long> _accessIds(CountSetBuilder builder) {
        return builder.ids;
    }
}
