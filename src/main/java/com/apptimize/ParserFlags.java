/*
 * A holder of one static int mode field that cannot be instantiated.
 */
package com.apptimize;

final class ParserFlags {
    static int mode;

    private ParserFlags() {
    }
}
