package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractBuilder<T extends AbstractBuilder<T, E>, E extends Flags> implements Serializable {
    private static final long serialVersionUID = 0L;
    private long timeoutMs;
    private long durationMs;
    private long maxMs;
    private long minMs;
    private long retryMs;
    private Map<String, Object> extras;

    protected AbstractBuilder() {
    }

    protected abstract T self();

    public T setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this.self();
    }

    public T setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this.self();
    }

    public T setMaxMs(long maxMs) {
        this.maxMs = maxMs;
        return this.self();
    }

    public T setMinMs(long minMs) {
        this.minMs = minMs;
        return this.self();
    }

    public T setRetryMs(long retryMs) {
        this.retryMs = retryMs;
        return this.self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return this.self();
    }

    public abstract E build();

    public long getMaxMs() {
        return this.maxMs;
    }

    public long getMinMs() {
        return this.minMs;
    }

    static long _accessTimeoutMs(AbstractBuilder builder) {
        return builder.timeoutMs;
    }

    static long _accessDurationMs(AbstractBuilder builder) {
        return builder.durationMs;
    }

    static long _accessMaxMs(AbstractBuilder builder) {
        return builder.maxMs;
    }

    static long _accessMinMs(AbstractBuilder builder) {
        return builder.minMs;
    }

    static long _accessRetryMs(AbstractBuilder builder) {
        return builder.retryMs;
    }

    static Map _accessExtras(AbstractBuilder builder) {
        return builder.extras;
    }
}
