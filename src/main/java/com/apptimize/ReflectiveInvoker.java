/*
 * Session task that calls named methods on one target object through a fixed table from name to
 * Method. Its start, pause and stop methods do nothing, and its checksum is always zero, so the
 * task carries no lifecycle state of its own.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ReflectiveInvoker implements SessionTask {
    private Map<String, Method> methods;
    private Object target;
    private static final String[] messages = { decode(""), decode("") };

    public ReflectiveInvoker(final Object target, final Map<String, Method> methods) {
        this.target = target;
        // The HashMap copy is wrapped as unmodifiable, so later changes to the caller's map leave
        // this table untouched and this class cannot change it either.
        this.methods = java.util.Collections.unmodifiableMap(new HashMap<String, Method>(methods));
    }

    @Override
    public long getChecksum() {
        return 0;
    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void start() {

    }

    private void invokeMethod(final String name, final Object[] args) {
        try {
            // A name absent from the table makes get return null, so invoke then throws
            // NullPointerException, which is not caught here. Access and invocation failures are
            // logged under the CountReporter tag instead of propagating.
            methods.get(name).invoke(target, args);
        }
        catch (IllegalAccessException e) {
            Logger.error(CountReporter.TAG, messages[1], e);
        }
        catch (InvocationTargetException e) {
            Logger.error(CountReporter.TAG, messages[0], e);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each char is XORed with a mask chosen by its index modulo 5, so index 4 uses 46; the
        // result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
