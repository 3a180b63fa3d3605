/*
 * Base of a family of fluent builders that share sequence, timing, clock-offset and extras fields.
 * Each setter stores one field and returns the concrete subclass through self(), so calls chain
 * without casts. build() turns the builder into the Flags type fixed by the subclass. The static
 * _access methods let same-package code read the private fields without public getters.
 */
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

    /**
     * Subclasses return this here, and every setter relies on it to keep the chained type T.
     */
    protected abstract T self();

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return this.self();
    }

    public T setTime(long time) {
        this.time = time;
        return this.self();
    }

    public T setWallClock(long wallClock) {
        this.wallClock = wallClock;
        return this.self();
    }

    public T setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return this.self();
    }

    public T setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
        return this.self();
    }

    /**
     * Only the reference is stored, so later changes the caller makes to the map show through in
     * this builder.
     */
    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return this.self();
    }

    public abstract E build();

    public long getWallClock() {
        return this.wallClock;
    }

    public long getElapsed() {
        return this.elapsed;
    }

    /**
     * These static readers take a raw builder so that any subclass can be read. They return fields
     * unchanged: zero for longs and null for extras when the field was never set.
     */
    static long _accessSequence(AbstractBuilder builder) {
        return builder.sequence;
    }

    static long _accessTime(AbstractBuilder builder) {
        return builder.time;
    }

    static long _accessWallClock(AbstractBuilder builder) {
        return builder.wallClock;
    }

    static long _accessElapsed(AbstractBuilder builder) {
        return builder.elapsed;
    }

    static long _accessClockOffset(AbstractBuilder builder) {
        return builder.clockOffset;
    }

    static Map _accessExtras(AbstractBuilder builder) {
        return builder.extras;
    }
}
