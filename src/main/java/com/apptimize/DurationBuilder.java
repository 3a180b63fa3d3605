/*
 * Fluent builder holding one experiment id, which DurationResult reads through _accessExperimentId
 * when build() hands it the builder; an id that is never set stays 0.
 */
package com.apptimize;

public abstract class DurationBuilder<T extends DurationBuilder<T>> extends AbstractBuilder<T, DurationResult> {
    private long experimentId;

    public T setExperimentId(long experimentId) {
        this.experimentId = experimentId;
        return self();
    }

    @Override
    public DurationResult build() {
        return new DurationResult(this);
    }

    static long _accessExperimentId(DurationBuilder builder) {
        return builder.experimentId;
    }
}
