/*
 * Names two flush modes, IMMEDIATE and DEFERRED, with no behavior of their own.
 */
package com.apptimize;

enum FlushMode {
    IMMEDIATE,
    DEFERRED
}
