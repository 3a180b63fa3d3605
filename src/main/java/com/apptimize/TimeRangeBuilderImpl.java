package com.apptimize;

class TimeRangeBuilderImpl extends TimeRangeBuilder<TimeRangeBuilderImpl> {
    private TimeRangeBuilderImpl() {
    }

    @Override
    protected TimeRangeBuilderImpl self() {
        return this;
    }
}
