/*
 * A Condition that carries a Boolean value, which may be null, alongside the timestamp held by its
 * base.
 */
package com.apptimize;

class BooleanCondition extends Condition {
    private final Boolean value;

    BooleanCondition(long timestamp, Boolean value) {
        super(timestamp);
        this.value = value;
    }

    Boolean getValue() {
        return value;
    }
}
