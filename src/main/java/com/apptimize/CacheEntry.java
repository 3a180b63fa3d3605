/*
 * Holds either an ActivityEntry or a list of components. Each factory fills one side and leaves
 * the other null, so callers tell the two kinds apart by which getter returns non-null.
 */
package com.apptimize;

import java.util.List;

/** A WeakableCache value: one entry or a list of components. */
final class CacheEntry {
    private final ActivityEntry value;
    private final List<BindingList> list;

    /**
     * Private, so entries are built only through the two factories.
     */
    private CacheEntry(ActivityEntry value, List<BindingList> list) {
        this.value = value;
        this.list = list;
    }

    static CacheEntry ofValue(ActivityEntry value) {
        return new CacheEntry(value, null);
    }

    static CacheEntry ofList(List<BindingList> list) {
        return new CacheEntry(null, list);
    }

    ActivityEntry getValue() {
        return value;
    }

    List<BindingList> getList() {
        return list;
    }
}
