/*
 * Interceptor that turns the first argument of an intercepted call, an event name, into a tracked
 * event logged with the binder's experiment manager under the EVENT sync key. The name is put in a
 * one-entry parameter map keyed by the first prepared string, and the second prepared string is
 * passed as the logged event. The strings are prepared once in the static block.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class EventSendHandler extends Interceptor {
    final AttributeBinder binder;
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
                    key = 95;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    EventSendHandler(AttributeBinder binder) {
        this.binder = binder;
    }

    @Override
    public void invoke(Method m, Object proxied, Object[] args) {
        // The cast requires the intercepted method's first argument to be a String. Any other type
        // throws ClassCastException, and a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String eventName = (String) args[0];
        // A fresh map is built on every call, so no parameters carry over from one event to the
        // next.
        Map params = new HashMap();
        params.put(strings[0], eventName);
        this.binder.experimentManager.logTrackedEvent(strings[1], SyncKey.EVENT, params);
    }
}
