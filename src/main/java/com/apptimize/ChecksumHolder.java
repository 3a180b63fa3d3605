/*
 * Shared static slot for a Handler; it is null until some code assigns it.
 */
package com.apptimize;

import android.os.Handler;

class ChecksumHolder {
    static Handler handler;
}
