package com.apptimize;

/**
 * Callback that reports a name with any number of arguments; CountTask builds one and logs its
 * failures under TAG.
 */
interface CountReporter {
    String TAG = CountReporter.class.getSimpleName();

    void report(String name, Object... args);
}
