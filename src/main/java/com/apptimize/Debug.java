/*
 * A process-wide static flag, false until some code sets it.
 */
package com.apptimize;

class Debug {
    static boolean enabled;
}
