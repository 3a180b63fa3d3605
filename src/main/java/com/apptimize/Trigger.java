/*
 * An immutable pair of type and value strings, each stored as given, including null.
 */
package com.apptimize;

public class Trigger {
    private final String type;
    private final String value;

    public Trigger(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
