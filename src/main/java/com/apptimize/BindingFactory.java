/*
 * Supplies the services that view binding needs, decides which views are bindable, and creates a
 * binder as a child node under a parent at a given index.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

public interface BindingFactory {
    ViewActionRegistry getActionRegistry();

    ActivityTracker getActivityTracker();

    ValueSetter getValueSetter();

    boolean isBindable(View view);

    ChildNode createBinder(View view, TreeNode parent, int index);

    // hands a hooked setter call on view to the binder of that view
    void trackMethod(Object view, PropertyFactory<?, ?, ?> handler, Method method);
}
