package com.apptimize;

import java.util.Set;

public abstract class CountSetBuilder<T extends CountSetBuilder<T>> extends AbstractBuilder<T, CountSetResult> {
    private int count;
    private Set<Long> ids;

    public T setCount(int count) {
        this.count = count;
        return (T) self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return (T) self();
    }

    @Override
    public CountSetResult build() {
        return new CountSetResult(this);
    }

    static int _accessCount(CountSetBuilder builder) {
        return builder.count;
    }

    static Set<Long> _accessIds(CountSetBuilder builder) {
        return builder.ids;
    }
}
