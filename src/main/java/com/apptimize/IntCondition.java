/*
 * A Condition carrying a timestamp and an Integer value, which may be null.
 */
package com.apptimize;

class IntCondition extends Condition {
    private final Integer value;

    IntCondition(long timestamp, Integer value) {
        super(timestamp);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
