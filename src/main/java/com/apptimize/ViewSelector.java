/*
 * Wraps an entity descriptor as one step of a selector path. toJsonArray writes each step's class
 * name, index and name. matches tests whether this step fits a view's own step. equals and
 * hashCode compare class, index and name, so equal steps hash alike.
 */
package com.apptimize;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One step of a view's selector path, comparable by value. */
final class ViewSelector {
    private final EntityDescriptor descriptor;

    ViewSelector(EntityDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    static JSONArray toJsonArray(List<ViewSelector> selectors) throws JSONException {
        JSONArray array = new JSONArray();
        for (ViewSelector selector : selectors) {
            // A null index or name leaves that key out, because JSONObject.put with null removes
            // the key; an empty list gives an empty array.
            array.put(new JSONObject()
                    .put("class", selector.descriptor.entityClass.getName())
                    .put("index", selector.descriptor.index)
                    .put("name", selector.descriptor.name));
        }
        return array;
    }

    // whether this step picks the view that the other (a view's own step) describes: its class or a subclass, at
    // this step's index if it has one
    boolean matches(ViewSelector view) {
        // Example: a step for View at index 2 matches a TextView step at index 2 but not one at
        // index 3, and a step with a null index matches any index. The test is one-way, so a
        // TextView step does not match a View step.
        return descriptor.entityClass.isAssignableFrom(view.descriptor.entityClass)
                && (descriptor.index == null || descriptor.index.equals(view.descriptor.index));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ViewSelector)) {
            return false;
        }
        EntityDescriptor that = ((ViewSelector) other).descriptor;
        // Classes are compared by identity, so equal selectors need exactly the same class, where
        // matches also accepts a subclass.
        return descriptor.entityClass == that.entityClass && Objects.equals(descriptor.index, that.index)
                && Objects.equals(descriptor.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptor.entityClass, descriptor.index, descriptor.name);
    }
}
