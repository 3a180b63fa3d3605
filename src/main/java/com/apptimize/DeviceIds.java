package com.apptimize;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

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
        return Log.getStackTraceString(error);
    }

    static <T> Map<String, T> filterByValueType(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
