/*
 * Concrete StringMapBuilder; its private constructor leaves builder() as the factory, and self()
 * returns this so chained setters keep this type.
 */
package com.apptimize;

class StringMapBuilderImpl extends StringMapBuilder<StringMapBuilderImpl> {
    static StringMapBuilderImpl builder() {
        return new StringMapBuilderImpl();
    }

    private StringMapBuilderImpl() {
    }

    @Override
    protected StringMapBuilderImpl self() {
        return this;
    }
}
