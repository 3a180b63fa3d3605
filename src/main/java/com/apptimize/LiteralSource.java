/*
 * A value source whose value is its own name string, whatever the sync context holds.
 */
package com.apptimize;

class LiteralSource extends ValueSource {
    LiteralSource(String value) {
        super(FilterRule.strings[34], value);
    }

    @Override
    Object getValue(SyncContext context) {
        return name;
    }
}
