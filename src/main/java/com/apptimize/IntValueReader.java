/*
 * Maps any Number to an Integer and back, with no range check.
 */
package com.apptimize;

// JSON numbers to and from an int property
public class IntValueReader implements Converter<Number, Integer> {
    @Override
    public Number toSource(Integer value) {
        return value;
    }

    @Override
    public Integer toTarget(Number value) {
        // Truncates and narrows: 3.9 becomes 3, and a long of 4294967301 (2^32 + 5) becomes 5; a
        // null value throws NullPointerException.
        return value.intValue();
    }

    @Override
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetClass() {
        return Integer.class;
    }
}
