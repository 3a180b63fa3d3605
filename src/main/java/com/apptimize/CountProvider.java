package com.apptimize;

/**
 * Takes a Session but keeps nothing, so an instance holds no state.
 */
class CountProvider {
    CountProvider(Session clock) {
    }
}
