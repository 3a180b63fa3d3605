/*
 * Concrete BaseBuilder whose self() returns this; instances come from the package-level builder()
 * factory.
 */
package com.apptimize;

public class DefaultBuilder extends BaseBuilder<DefaultBuilder> {
    static DefaultBuilder builder() {
        return new DefaultBuilder();
    }


    @Override
    public DefaultBuilder self() {
        return this;
    }
}
