/*
 * Builds a map of error parameters. The constructor keeps the reporter, error code and details in
 * final fields, and also puts the code and details into the map itself under two keys computed at
 * class load. Because ErrorParams is a HashMap, it can be passed anywhere a map of string keys to
 * values is expected.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorParams extends HashMap<String, Object> {
    /**
     * Also stored in the map under strings[0].
     */
    final String errorCode;
    /**
     * Also stored in the map under strings[1].
     */
    final String details;
    /**
     * Kept only as a field and never put into the map.
     */
    final Config errorReporter;

    /**
     * The two map keys. Index 0 is for the error code and index 1 is for the details.
     */
    private static final String[] strings;

    static {
        // The first pass (next = -1) fills index 0. The second pass (next = 0) fills index 1 and
        // publishes the array, so both keys exist before any constructor can run.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 40;
                                break;
                            case 1:
                                key = 29;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 70;
                                break;
                            default:
                                key = 73;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int at = limit;
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    ErrorParams(final Config errorReporter,
                final String errorCode,
                final String details) {
        super();
        boolean toggle = Config.logToggle;
        this.errorReporter = errorReporter;
        this.errorCode = errorCode;
        this.details = details;
        // HashMap accepts null values, so a null code or null details still creates its key with a
        // null value.
        put(strings[0], this.errorCode);
        put(strings[1], this.details);
        if (toggle)
            Logger.forceLog = !Logger.forceLog;
    }

}
