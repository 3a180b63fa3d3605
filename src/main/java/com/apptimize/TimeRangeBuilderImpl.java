package com.apptimize;

class TimeRangeBuilderImpl extends TimeRangeBuilder<TimeRangeBuilderImpl> {
    static TimeRangeBuilderImpl builder() {
        return new TimeRangeBuilderImpl();
    }

    TimeRangeBuilderImpl() {
    }

    @Override
    protected TimeRangeBuilderImpl self() {
        return this;
    }
}
