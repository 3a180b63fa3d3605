/*
 * Holds one static int field that other code reads and sets directly.
 */
package com.apptimize;

class LoopFlags {
    static int singlePass;
}
