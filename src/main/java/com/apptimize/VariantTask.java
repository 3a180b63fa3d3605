/*
 * Forces enrollment into one variant by id, while holding Apptimize.lock. Unless logIfSwitchedOff
 * returns true, it passes the id to the experiment manager's forceEnroll, or logs a warning when
 * no manager exists yet. Both log messages come from a string table built when the class loads.
 */
package com.apptimize;

final class VariantTask implements Runnable {
    private static final String[] strings;
    /**
     * Passed unchanged to forceEnroll.
     */
    final Long variantId;

    VariantTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        synchronized(Apptimize.lock) {
            // A missing config store skips the switch-off check, so the task goes ahead.
            // Short-circuit evaluation means logIfSwitchedOff is never called on a null store.
            if (Apptimize.configStore == null || !Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, strings[0])) {
                // Without a manager the request is dropped after the warning; this task does not
                // keep it for a later attempt.
                if (Apptimize.manager == null) {
                    Logger.warningTagged(Apptimize.tag, strings[1]);
                } else {
                    Apptimize.manager.getExperimentManager().forceEnroll(this.variantId);
                }
            }
        }
    }

    // Decodes the string table.
    static {
        // Slots are filled in order, 0 then 1. The flag moves from -1 (default case, slot 0) to 0
        // (case 0, slot 1, then exit).
        String[] decoded = new String[2];
        String[] holder = decoded;
        int holder_index = 0;
        String str = "";
        int flag = -1;
        outer:
        while (true) {
            int currentFlag = flag;
            char[] chars = str.toCharArray();
            int len = chars.length;
            int idx = 0;
            int limit = len;
            char[] val = chars;
            boolean loop = (len == 1) ? false : true;
            while (true) {
                if (!loop) {
                    char[] current = val;
                    int position = idx;
                    while (true) {
                        char c = current[position];
                        int key;
                        // The key depends on the character index mod 5; for example, index 5 wraps
                        // to 5 mod 5 = 0 and uses the case 0 key.
                        switch (idx % 5) {
                            case 0:
                                key = 77;
                                break;
                            case 1:
                                key = 91;
                                break;
                            case 2:
                                key = 47;
                                break;
                            case 3:
                                key = 21;
                                break;
                            default:
                                key = 48;
                                break;
                        }
                        current[position] = (char) (c ^ key);
                        idx++;
                        if (limit != 0) {
                            break;
                        }
                        current = val;
                        position = limit;
                    }
                    loop = true;
                    continue;
                }
                if (limit <= idx) {
                    // Each finished string is interned, so equal strings share one instance.
                    String appendValue = new String(val).intern();
                    switch (currentFlag) {
                        case 0:
                            holder[holder_index] = appendValue;
                            break outer;
                        default:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 1;
                            str = "";
                            flag = 0;
                            continue outer;
                    }
                }
                loop = false;
            }
        }
        strings = decoded;
    }
}
