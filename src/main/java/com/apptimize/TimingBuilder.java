package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends AbstractBuilder<T, TimingFlags> {
    private long expectedTime;
    private long actualTime;

    public T setPollMs(long expectedTime) {
        this.expectedTime = expectedTime;
        return this.self();
    }

    public T setRefreshMs(long actualTime) {
        this.actualTime = actualTime;
        return this.self();
    }

    @Override
    public TimingFlags build() {
        return new TimingFlags(this);
    }

    static long _accessPollMs(TimingBuilder builder) {
        return builder.expectedTime;
    }

    static long _accessRefreshMs(TimingBuilder builder) {
        return builder.actualTime;
    }
}
