/*
 * Process-wide static int settings, each zero until assigned.
 */
package com.apptimize;

class DebugFlags {
    static int VERBOSITY;
    static int level;
    static int enabled;
    static int stopAfterFirst;
}
