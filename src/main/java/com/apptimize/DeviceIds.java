/*
 * Static helpers for device description strings, stack-trace text and counting non-null values.
 */
package com.apptimize;

import android.os.Build;
import android.util.Log;

final class DeviceIds {
    private DeviceIds() {
    }

    static String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL;  // also a file name (ConfigStore): no "/"
    }

    static String describe() {
        return getDeviceId() + "; " + Build.VERSION.RELEASE + "; " + Build.VERSION.SDK_INT;
    }

    static String describe(Throwable error) {
        // The whole stack trace as one string, for logs.
        return Log.getStackTraceString(error);
    }

    static int countNonNull(Object... values) {
        // E.g. countNonNull(a, null, b) is 2; with no arguments it is 0.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
