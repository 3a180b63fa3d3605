/*
 * Takes eight arbitrary Object arguments and always returns null, whatever it is given.
 */
package com.apptimize;

/** The stub method that the hooking module is told about; calling it does nothing. */
class HookStub {
    static Object stub(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        return null;
    }
}
