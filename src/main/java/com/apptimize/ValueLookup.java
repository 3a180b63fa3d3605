/*
 * Looks up values by name, with has to test presence before calling get.
 */
package com.apptimize;

public interface ValueLookup {
    boolean has(String valueName);

    Object get(String valueName);
}
