package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractBuilder<T extends AbstractBuilder<T, E>, E extends Flags> implements Serializable {
    private static final long serialVersionUID = 0L;
    private long sequence;
    private long time;
    private long wallClock;
    private long elapsed;
    private long clockOffset;
    private Map<String, Object> extras;

    protected AbstractBuilder() {
    }

    protected abstract T self();

    public T setTimeoutMs(long sequence) {
        this.sequence = sequence;
        return this.self();
    }

    public T setDurationMs(long time) {
        this.time = time;
        return this.self();
    }

    public T setMaxMs(long wallClock) {
        this.wallClock = wallClock;
        return this.self();
    }

    public T setMinMs(long elapsed) {
        this.elapsed = elapsed;
        return this.self();
    }

    public T setRetryMs(long clockOffset) {
        this.clockOffset = clockOffset;
        return this.self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return this.self();
    }

    public abstract E build();

    public long getMaxMs() {
        return this.wallClock;
    }

    public long getMinMs() {
        return this.elapsed;
    }

    static long _accessTimeoutMs(AbstractBuilder builder) {
        return builder.sequence;
    }

    static long _accessDurationMs(AbstractBuilder builder) {
        return builder.time;
    }

    static long _accessMaxMs(AbstractBuilder builder) {
        return builder.wallClock;
    }

    static long _accessMinMs(AbstractBuilder builder) {
        return builder.elapsed;
    }

    static long _accessRetryMs(AbstractBuilder builder) {
        return builder.clockOffset;
    }

    static Map _accessExtras(AbstractBuilder builder) {
        return builder.extras;
    }
}
