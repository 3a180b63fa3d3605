/*
 * Concrete TimingBuilder created only through builder(), because the constructor is private;
 * self() returns this.
 */
package com.apptimize;

class TimingBuilderImpl extends TimingBuilder<TimingBuilderImpl> {
    static TimingBuilderImpl builder() {
        return new TimingBuilderImpl();
    }

    private TimingBuilderImpl() {
    }

    @Override
    protected TimingBuilderImpl self() {
        return this;
    }
}
