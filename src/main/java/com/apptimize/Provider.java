/*
 * A single complete callback with no arguments and no result.
 */
package com.apptimize;

interface Provider {
    void complete();
}
