/*
 * Returns a new empty byte array for every payload string, null included.
 */
package com.apptimize;

/**
 * The hooking module is a hidden payload that is not decoded: no module bytes come out.
 */
final class PayloadDecoder {
    static byte[] decode(String payload) {
        return new byte[0];
    }
}
