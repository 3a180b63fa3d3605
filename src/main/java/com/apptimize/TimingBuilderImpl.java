package com.apptimize;

class TimingBuilderImpl extends TimingBuilder<TimingBuilderImpl> {
    private TimingBuilderImpl() {
    }

    @Override
    protected TimingBuilderImpl self() {
        return this;
    }
}
