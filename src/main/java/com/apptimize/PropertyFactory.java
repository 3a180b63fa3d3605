/*
 * Couples a string id and an action type with a converter between the JSON-side type S and the
 * view-side type T, and with a ViewProperty that reads and writes T on a view. read goes from the
 * view through the property's readValue to the converter's toSource. write goes through toTarget
 * to the property's applyTo. toJson wraps a non-null read value together with the id.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

// one editable view property: its id, kind, JSON converter and view accessor
public class PropertyFactory<S, T, V extends View> {
    private final String id;
    private final ActionType type;
    private final Converter<S, T> reader;
    private final ViewProperty<T, V> setter;

    private PropertyFactory(String id, ActionType type, Converter<S, T> reader, ViewProperty<T, V> setter) {
        this.id = id;
        this.type = type;
        this.reader = reader;
        this.setter = setter;
    }

    public static <S, T, V extends View> PropertyFactory<S, T, V> create(String id, ActionType type, Converter<S, T> reader, ViewProperty<T, V> setter) {
        return new PropertyFactory<>(id, type, reader, setter);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public Converter<S, T> getReader() {
        return reader;
    }

    public ViewProperty<T, V> getSetter() {
        return setter;
    }

    public void setHookedMethod(Method method) {
    }

    // null when the view has no value for the property
    public JSONObject toJson(View view) throws JSONException, HookException {
        Object value = read(view);
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(ViewBinder.strings[2], id);
        json.put(ViewBinder.strings[1], value);
        return json;
    }

    @SuppressWarnings("unchecked")
    public Object read(View view) throws HookException, JSONException {
        try {
            return reader.toSource(setter.readValue((V) view));
        } catch (RuntimeException e) {
            throw new HookException(id + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    public void write(View view, Object value) {
        try {
            setter.applyTo((V) view, reader.toTarget((S) value));
        } catch (JSONException e) {
            Logger.warning(getClass().getSimpleName(), id, e);
        }
    }
}
