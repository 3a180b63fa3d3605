/*
 * Event kind with the fixed type code 5 and the name "status"; all of its fields come from Flags.
 */
package com.apptimize;

/** A status event; it carries no more than every event. */
class BaseResult extends Flags {
    BaseResult(BuilderBase<?> builder) {
        super(builder);
    }

    @Override
    int getType() {
        return 5;
    }

    @Override
    String getName() {
        return "status";
    }
}
