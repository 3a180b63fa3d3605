package com.apptimize;

public abstract class DurationBuilder<T extends DurationBuilder<T>> extends AbstractBuilder<T, DurationResult> {
    private long duration;

    public T setDuration(long duration) {
        this.duration = duration;
        return (T) self();
    }

    @Override
    public DurationResult build() {
        return new DurationResult(this);
    }

    static long _accessDuration(DurationBuilder builder) {
        return builder.duration;
    }
}
