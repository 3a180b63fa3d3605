package com.apptimize;

/** The tracked entry of an activity (or, as ViewEntry, of a view) with its visual-change state. */
class ActivityEntry {
    ConfigStore2 state = ConfigStore2.empty();

    ConfigStore2 getState() {
        return state;
    }
}
