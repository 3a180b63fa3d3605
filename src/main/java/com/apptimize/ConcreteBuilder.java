/*
 * Concrete BuilderBase whose self() returns this, which gives the fluent setters their concrete
 * return type; builder() creates a fresh instance.
 */
package com.apptimize;

public class ConcreteBuilder extends BuilderBase<ConcreteBuilder> {
    static ConcreteBuilder builder() {
        return new ConcreteBuilder();
    }

    @Override
    public ConcreteBuilder self() {
        return this;
    }
}
