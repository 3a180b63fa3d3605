/*
 * Named states of a connection's lifecycle, from stopped through connecting and open to closing or
 * reconnecting.
 */
package com.apptimize;

enum ConnectionState {
    STOPPED,
    CONNECTING,
    OPEN,
    CONNECTED,
    CLOSING,
    RECONNECTING
}
