/*
 * Holds one ActivityHost reference, final and set once at construction.
 */
package com.apptimize;

/**
 * Holds the ActivityHost that its ActivityForwarder reports to.
 */
class HostCallbacks {
    final ActivityHost host;

    HostCallbacks(ActivityHost host) {
        this.host = host;
    }
}
