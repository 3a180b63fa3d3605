/*
 * Removes one experiments-processed listener while holding Apptimize.lock. The listener is removed
 * from the manager when one exists and from the static processedListeners collection. Nothing is
 * removed when logIfSwitchedOff returns true. The message used for that check is built once, when
 * the class loads.
 */
package com.apptimize;

final class ListenerRemovalTask implements Runnable {
    private static final String logTag;
    final Apptimize.OnExperimentsProcessedListener listener;

    ListenerRemovalTask(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized(Apptimize.lock) {
            // With no config store the switch-off check is skipped and removal goes ahead.
            if (Apptimize.configStore != null && Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, logTag)) {
                return;
            }

            if (Apptimize.manager != null) {
                Apptimize.manager.removeProcessedListener(this.listener);
            }

            // The static collection is updated whether or not a manager exists, so removal does
            // not depend on the manager having been created.
            Apptimize.processedListeners.remove(this.listener);
        }
    }

    // Decodes the string constant.
    static {
        // Single-string form of the table builder. Each character is XORed with a key chosen by
        // its index mod 5 (index 3 takes the case 3 key), and the result is interned into logTag.
        char[] chars = "".toCharArray();
        int len = chars.length;
        int idx = 0;
        int limit = len;
        char[] val = chars;
        boolean loop = (len == 1) ? false : true;
        String appendValue;
        while (true) {
            if (!loop) {
                char[] current = val;
                int position = idx;
                while (true) {
                    char c = current[position];
                    int key;
                    switch (idx % 5) {
                        case 0:
                            key = 111;
                            break;
                        case 1:
                            key = 82;
                            break;
                        case 2:
                            key = 28;
                            break;
                        case 3:
                            key = 34;
                            break;
                        default:
                            key = 75;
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
                appendValue = new String(val).intern();
                break;
            }
            loop = false;
        }
        logTag = appendValue;
    }
}
