/*
 * Builder that adds expected and actual times to the shared builder fields and builds a
 * TimingFlags from itself. The static readers let package code read both times, which are zero
 * until set.
 */
package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends AbstractBuilder<T, TimingFlags> {
    private long expectedTime;
    private long actualTime;

    public T setExpectedTime(long expectedTime) {
        this.expectedTime = expectedTime;
        return this.self();
    }

    public T setActualTime(long actualTime) {
        this.actualTime = actualTime;
        return this.self();
    }

    @Override
    public TimingFlags build() {
        return new TimingFlags(this);
    }

    static long _accessExpectedTime(TimingBuilder builder) {
        return builder.expectedTime;
    }

    static long _accessActualTime(TimingBuilder builder) {
        return builder.actualTime;
    }
}
