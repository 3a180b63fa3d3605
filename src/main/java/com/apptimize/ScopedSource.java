/*
 * A value source built from a string table entry and a name; the config argument is not kept.
 */
package com.apptimize;

class ScopedSource extends ValueSource {
    ScopedSource(String name, ClientConfig config) {
        super(FilterRule.strings[33], name);
    }
}
