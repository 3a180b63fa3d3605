/*
 * Action that holds a property name and the value to set; both are fixed at construction, and the
 * value may be any object.
 */
package com.apptimize;

// sets one view property (by its id) to a value
public class ClickAction extends Action {
    private final String name;
    private final Object value;

    public ClickAction(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
