package com.apptimize;

class ItemBuilder extends ObjectBuilder<ItemBuilder> {
    private ItemBuilder() {
    }

    @Override
    protected ItemBuilder self() {
        return this;
    }
}
