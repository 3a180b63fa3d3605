/*
 * Checks at construction that a class named in a table can be loaded, and tests views against
 * another named class. The constructor logs on success and reports CLASS_NOT_FOUND to the caller's
 * config on failure; isViewCompatible is static and needs no instance.
 */
package com.apptimize;

import android.view.View;

public class ClassProbe {

    private static final String[] classNames = {
        decode(""),
        decode(""),
        decode("")
    };
    /**
     * Used as the log tag for the success message.
     */
    private static final String className = ClassProbe.class.getSimpleName();

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so the key
        // cycles every five characters; interning lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static void verifyClass(ClientConfig queue) {
        try {
            // Only loading is checked; a failure ends as a report rather than a thrown exception.
            Class.forName(classNames[0]);
            Logger.debug(className, classNames[1]);
        } catch (ClassNotFoundException e) {
            queue.getConfig().report(ErrorCode.CLASS_NOT_FOUND);
        }
    }

    public ClassProbe(ClientConfig queue) {
        verifyClass(queue);
    }

    public static boolean isViewCompatible(View v) {
        return Reflect.isInstanceOf(v, classNames[2]);
    }
}
