/*
 * Concrete TimeRangeBuilder that can only be created via builder(), since the constructor is
 * private; self() returns this for chaining.
 */
package com.apptimize;

class TimeRangeBuilderImpl extends TimeRangeBuilder<TimeRangeBuilderImpl> {
    static TimeRangeBuilderImpl builder() {
        return new TimeRangeBuilderImpl();
    }

    private TimeRangeBuilderImpl() {
    }

    @Override
    protected TimeRangeBuilderImpl self() {
        return this;
    }
}
