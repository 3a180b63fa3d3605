package com.apptimize;

class DurationBuilderImpl extends DurationBuilder<DurationBuilderImpl> {
    private DurationBuilderImpl() {
    }

    @Override
    protected DurationBuilderImpl self() {
        return this;
    }
}
