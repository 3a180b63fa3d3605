package com.apptimize;

/**
 * Holds the ActivityHost that its ActivityForwarder reports to.
 */
class HostCallbacks {
    final ActivityHost outer;

    HostCallbacks(ActivityHost outer) {
        this.outer = outer;
    }
}
