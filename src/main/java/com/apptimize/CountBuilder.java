/*
 * Builder that adds an int count to the shared builder fields and builds a CountFlags from itself.
 * The count reads as zero until setCount is called.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends AbstractBuilder<T, CountFlags> {
    private int count;

    public T setCount(int count) {
        this.count = count;
        return this.self();
    }

    @Override
    public CountFlags build() {
        return new CountFlags(this);
    }

    static int _accessCount(CountBuilder builder) {
        return builder.count;
    }
}
