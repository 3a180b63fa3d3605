/*
 * Concrete DurationBuilder; the private constructor leaves builder() as the only way to create
 * one, and self() returns this.
 */
package com.apptimize;

class DurationBuilderImpl extends DurationBuilder<DurationBuilderImpl> {
    static DurationBuilderImpl builder() {
        return new DurationBuilderImpl();
    }

    private DurationBuilderImpl() {
    }

    @Override
    protected DurationBuilderImpl self() {
        return this;
    }
}
