/*
 * invokeFlag only calls the empty a(String), which gives a method hook a known call to observe.
 */
package com.apptimize;

/**
 * Target of the hook self-test in MethodHooks: a hook on a(String) must see the call.
 */
final class PlatformShim {
    static void a(String value) {
    }

    static void invokeFlag(String value) {
        a(value);
    }
}
