/*
 * A value source whose value is looked up by its name in the sync context's tag sets.
 */
package com.apptimize;

class ResourceSource extends ValueSource {
    ResourceSource(String name) {
        super(FilterRule.strings[32], name);
    }

    @Override
    Object getValue(SyncContext context) {
        return context.getTagSets().get(name);
    }
}
