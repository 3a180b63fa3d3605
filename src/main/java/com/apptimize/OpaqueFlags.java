/*
 * Static int fields that other code reads and sets directly.
 */
package com.apptimize;

/** Opaque branch flags; they stay 0. */
class OpaqueFlags {
    static int mode;
    static int loopFlag;
    static int counter;
}
