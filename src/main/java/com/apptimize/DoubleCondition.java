/*
 * A timestamped Condition that carries a Double value, which may be null.
 */
package com.apptimize;

class DoubleCondition extends Condition {
    private final Double value;

    DoubleCondition(long timestamp, Double value) {
        super(timestamp);
        this.value = value;
    }

    Double getValue() {
        return value;
    }
}
