/*
 * A single notification, onAvailable, with no arguments.
 */
package com.apptimize;

interface SocketCallback {
    void onAvailable();
}
