/*
 * The kinds a value can take, from scalars through collections to none.
 */
package com.apptimize;

enum ValueType {
    SCALAR, LIST, SET, MAP, GROUP, KEY, NONE
}
