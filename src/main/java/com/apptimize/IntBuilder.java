/*
 * Concrete CountBuilder that can only be created through builder(), since its constructor is
 * private; self() returns this.
 */
package com.apptimize;

class IntBuilder extends CountBuilder<IntBuilder> {
    static IntBuilder builder() {
        return new IntBuilder();
    }

    private IntBuilder() {
    }

    @Override
    protected IntBuilder self() {
        return this;
    }
}
