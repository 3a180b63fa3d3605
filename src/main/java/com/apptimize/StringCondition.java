/*
 * A condition holding a timestamp, which goes to the base class, and a string value read back
 * through getValue.
 */
package com.apptimize;

class StringCondition extends Condition {
    private final String value;

    StringCondition(long timestamp, String value) {
        super(timestamp);
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
