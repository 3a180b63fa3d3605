package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class IdSetBuilder<T extends IdSetBuilder<T>> extends AbstractBuilder<T, IdSetResult> {
    private Set<Long> ids;

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return (T) self();
    }

    public T withParams(Map<String, Object> params) {
        return (T) self();
    }

    @Override
    public IdSetResult build() {
        return new IdSetResult(this);
    }
}
