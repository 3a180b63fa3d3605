/*
 * Builds the per-view override map that its creator passed in: each action's name is looked up in
 * the registry for this view, and its value is stored under the matching property handler.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// records the property overrides that a state's actions set on one view
public class StateBuilder {
    private final ViewActionRegistry registry;
    private final View view;
    private final Map<PropertyFactory<?, ?, ?>, Object> values;

    public StateBuilder(ViewActionRegistry registry, View view, Map<PropertyFactory<?, ?, ?>, Object> values) {
        this.registry = registry;
        this.view = view;
        this.values = values;
    }

    /**
     * Only ClickAction is handled and other actions are ignored. A name with no handler for this
     * view is dropped without notice, and a repeated name replaces the earlier value because the
     * map is keyed by handler.
     */
    void apply(Action action) {
        if (action instanceof ClickAction) {
            ClickAction change = (ClickAction) action;
            PropertyFactory<?, ?, ?> handler = registry.findHandler(view, change.getName());
            if (handler != null) {
                values.put(handler, change.getValue());
            }
        }
    }
}
