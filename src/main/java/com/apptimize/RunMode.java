/*
 * Holds the two choices RUN_ON_ERROR and SKIP_ON_ERROR as enum constants.
 */
package com.apptimize;

enum RunMode {
    RUN_ON_ERROR, SKIP_ON_ERROR
}
