/*
 * Concrete ObjectBuilder that can only be created through builder(), because its constructor is
 * private; self() returns this.
 */
package com.apptimize;

class ItemBuilder extends ObjectBuilder<ItemBuilder> {
    static ItemBuilder builder() {
        return new ItemBuilder();
    }

    private ItemBuilder() {
    }

    @Override
    protected ItemBuilder self() {
        return this;
    }
}
