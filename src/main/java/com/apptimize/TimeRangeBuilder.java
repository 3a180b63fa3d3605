package com.apptimize;

public abstract class TimeRangeBuilder<T extends TimeRangeBuilder<T>> extends AbstractBuilder<T, TimeRangeResult> {
    private long firstSequence;
    private long lastSequence;
    private long serverTime;

    public T setStartTime(long serverTime) {
        this.serverTime = serverTime;
        return (T) self();
    }

    public T setEndTime(long firstSequence) {
        this.firstSequence = firstSequence;
        return (T) self();
    }

    public T setInterval(long lastSequence) {
        this.lastSequence = lastSequence;
        return (T) self();
    }

    @Override
    public TimeRangeResult build() {
        return new TimeRangeResult(this);
    }

    static long _accessStartTime(TimeRangeBuilder builder) {
        return builder.serverTime;
    }

    static long _accessEndTime(TimeRangeBuilder builder) {
        return builder.firstSequence;
    }

    static long _accessInterval(TimeRangeBuilder builder) {
        return builder.lastSequence;
    }
}
