/*
 * Intercepts a call made on an adapter view and looks the view up in the tracker's entry map. When
 * the entry is a ViewEntry, it posts an AdapterClickTask through the tracker. A view with no entry
 * is logged at debug level, and an entry of any other type is logged as a warning. The message
 * strings are prepared once, in the static block, before any call can use them.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

class AdapterClickHandler extends Interceptor {
    final AdapterTracker tracker;
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    AdapterClickHandler(AdapterTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method m, Object proxied, Object[] args) {
        // Calls whose receiver is not an AdapterView do nothing, and nothing is logged for them.
        if (proxied instanceof AdapterView) {
            AdapterView adapterView = (AdapterView) proxied;
            ActivityEntry adapterEntry = this.tracker.entries.getValue(adapterView);
            if (adapterEntry == null) {
                Logger.debug(AdapterTracker.TAG, strings[1] + adapterView);
            } else if (adapterEntry instanceof ViewEntry) {
                // The click work is handed to the tracker through post rather than being done
                // inside the intercepted call.
                this.tracker.tracker.post(new AdapterClickTask(this, (ViewEntry) adapterEntry));
            } else {
                Logger.warning(AdapterTracker.TAG, String.format(strings[0], adapterEntry, adapterView));
            }
        }
    }
}
