/*
 * A bare mutable int counter with no locking of its own.
 */
package com.apptimize;

class GuardState {
    int count;
}
