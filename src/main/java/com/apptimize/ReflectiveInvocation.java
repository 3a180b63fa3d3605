/*
 * Captures one hooked method call (method, receiver, current result and arguments) and replays it
 * on demand. get records an analytics event with the tag and the method, then passes all four
 * values to MethodHooks.dispatch and returns its result. The fields are final and set only in the
 * constructor, so each instance describes a single call.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectiveInvocation implements Supplier {

    private static final String tag = decode("");

    final Method method;
    final Object thisObj;
    final Object result;
    final Object[] args;

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Cycles through five XOR keys by character index.
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ReflectiveInvocation(Method method, Object thisObj, Object result, Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object get() {
        // Tracking runs before dispatch, so the event is recorded even if dispatch throws.
        Analytics.track(tag, method);
        return MethodHooks.dispatch(thisObj, method, result, args);
    }
}
