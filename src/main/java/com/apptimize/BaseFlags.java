/*
 * Event kind with the fixed type code 4 and the name "snapshot"; all of its fields come from
 * Flags.
 */
package com.apptimize;

/** A snapshot of the current state; it carries no more than every event. */
class BaseFlags extends Flags {
    BaseFlags(BaseBuilder<?> builder) {
        super(builder);
    }

    @Override
    int getType() {
        return 4;
    }

    @Override
    String getName() {
        return "snapshot";
    }
}
