/*
 * Interceptor that, when the receiver of the intercepted call is a PopupWindow, wraps it in a
 * ValueHolder and passes it to onEvent of every listener on the owning DialogWindowHooks. Any
 * other receiver is only logged as a warning. The warning format is prepared once, when the class
 * loads.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

class PopupDismissHandler extends Interceptor {
    private static final String warningFormat = decode("");
    final DialogWindowHooks owner;

    // Reverses the XOR obfuscation applied to the string constant.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    PopupDismissHandler(DialogWindowHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object sender, Object[] args) {
        if (sender instanceof PopupWindow) {
            for (ViewListener listener : this.owner.listeners) {
                // A new ValueHolder is created for each listener, so no two listeners receive the
                // same holder instance.
                listener.onEvent(new ValueHolder(sender));
            }
            // Returning here keeps popup receivers from reaching the warning below.
            return;
        }
        Logger.warning(DialogWindowHooks.TAG, String.format(warningFormat, sender));
    }
}
