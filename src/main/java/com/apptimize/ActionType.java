/*
 * Enum of four action kinds plus a mutable static int, controlFlag.
 */
package com.apptimize;

public enum ActionType {
    CHECKED, TEXT, INT, IMAGE;

    static int controlFlag;
}
