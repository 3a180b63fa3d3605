/*
 * Concrete CountSetBuilder that can only be created through builder(), since its constructor is
 * private; self() returns this.
 */
package com.apptimize;

class ExtraBuilder extends CountSetBuilder<ExtraBuilder> {
    static ExtraBuilder builder() {
        return new ExtraBuilder();
    }

    private ExtraBuilder() {
    }

    @Override
    protected ExtraBuilder self() {
        return this;
    }
}
