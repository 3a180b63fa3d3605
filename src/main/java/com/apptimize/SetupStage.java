/*
 * Declares INITIAL as its only constant.
 */
package com.apptimize;

enum SetupStage {
    INITIAL
}
