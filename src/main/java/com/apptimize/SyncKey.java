package com.apptimize;

import java.util.Locale;

enum SyncKey {
    CUSTOM, SYSTEM, INTERNAL, INTERACTION, SCREEN, EVENT;

    String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    String getV3Prefix() {
        return getKey() + ".";
    }
}
