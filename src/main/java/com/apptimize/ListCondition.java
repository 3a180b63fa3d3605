/*
 * Holds a condition's timestamp, passed up to Condition, together with the groups it lists.
 */
package com.apptimize;

class ListCondition extends Condition {
    private final Iterable<Group> value;

    ListCondition(long timestamp, Iterable<Group> value) {
        super(timestamp);
        this.value = value;
    }

    Iterable<Group> getValue() {
        return value;
    }
}
