/*
 * A mutable record with one int field that starts at zero; it has no methods.
 */
package com.apptimize;

/** The last event seen of an object (such as a fragment) that the view tracking follows. */
class TrackedObject {
    int lastAction;
}
