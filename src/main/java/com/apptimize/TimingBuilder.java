package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends AbstractBuilder<T, TimingFlags> {
    private long pollMs;
    private long refreshMs;

    public T setPollMs(long pollMs) {
        this.pollMs = pollMs;
        return this.self();
    }

    public T setRefreshMs(long refreshMs) {
        this.refreshMs = refreshMs;
        return this.self();
    }

    @Override
    public TimingFlags build() {
        return new TimingFlags(this);
    }

    static long _accessPollMs(TimingBuilder builder) {
        return builder.pollMs;
    }

    static long _accessRefreshMs(TimingBuilder builder) {
        return builder.refreshMs;
    }
}
