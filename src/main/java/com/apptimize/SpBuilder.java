/*
 * Concrete ListBuilder that can only be created through builder(), since its constructor is
 * private; self() returns this.
 */
package com.apptimize;

class SpBuilder extends ListBuilder<SpBuilder> {
    static SpBuilder builder() {
        return new SpBuilder();
    }

    private SpBuilder() {
    }

    @Override
    protected SpBuilder self() {
        return this;
    }
}
