/*
 * Fluent builder holding a list of BindingList items, which ListResult reads back through
 * _accessItems when build() passes it the builder.
 */
package com.apptimize;

import java.util.List;

public abstract class ListBuilder<T extends ListBuilder<T>> extends AbstractBuilder<T, ListResult> {
    private List<BindingList> items;

    public T setItems(List<BindingList> items) {
        this.items = items;
        return self();
    }

    @Override
    public ListResult build() {
        return new ListResult(this);
    }

    static List<BindingList> _accessItems(ListBuilder builder) {
        return builder.items;
    }
}
