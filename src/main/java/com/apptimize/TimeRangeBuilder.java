package com.apptimize;

public abstract class TimeRangeBuilder<T extends TimeRangeBuilder<T>> extends AbstractBuilder<T, TimeRangeResult> {
    private long endTime;
    private long interval;
    private long startTime;

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return (T) self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return (T) self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return (T) self();
    }

    @Override
    public TimeRangeResult build() {
        return new TimeRangeResult(this);
    }

    static long _accessStartTime(TimeRangeBuilder builder) {
        return builder.startTime;
    }

    static long _accessEndTime(TimeRangeBuilder builder) {
        return builder.endTime;
    }

    static long _accessInterval(TimeRangeBuilder builder) {
        return builder.interval;
    }
}
