package com.apptimize;

public enum ActionType {
    CHECKED, TEXT, INT;

    static int controlFlag;
}
