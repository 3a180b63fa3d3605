/*
 * Fluent builder holding a server time and a first and last sequence number. TimeRangeResult reads
 * them back through the static _access methods when build() passes it the builder. Values that are
 * never set stay 0, and no check relates the first sequence to the last.
 */
package com.apptimize;

public abstract class TimeRangeBuilder<T extends TimeRangeBuilder<T>> extends AbstractBuilder<T, TimeRangeResult> {
    private long firstSequence;
    private long lastSequence;
    private long serverTime;

    public T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    public T setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    public T setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    @Override
    public TimeRangeResult build() {
        return new TimeRangeResult(this);
    }

    static long _accessServerTime(TimeRangeBuilder builder) {
        return builder.serverTime;
    }

    static long _accessFirstSequence(TimeRangeBuilder builder) {
        return builder.firstSequence;
    }

    static long _accessLastSequence(TimeRangeBuilder builder) {
        return builder.lastSequence;
    }
}
