/*
 * Concrete IdSetBuilder that can only be obtained through builder(), as the constructor is
 * private; self() returns this for chaining.
 */
package com.apptimize;

class SetRequestBuilder extends IdSetBuilder<SetRequestBuilder> {
    static SetRequestBuilder builder() {
        return new SetRequestBuilder();
    }

    private SetRequestBuilder() {
    }

    @Override
    protected SetRequestBuilder self() {
        return this;
    }
}
