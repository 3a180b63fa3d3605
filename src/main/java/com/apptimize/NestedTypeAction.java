/*
 * An action that reports the name of its nested type as a string.
 */
package com.apptimize;

interface NestedTypeAction {
    String getNestedType();
}
