/*
 * Installs method hooks through static methods that it looks up by name on a target class.
 * isAllowed first resolves and stores a hook method with the signature (Class, int, Object, int).
 * It then calls the stub, describes and locates the HookStub class, and passes both strings to a
 * second static setup method, whose boolean result is the answer. onInvoke depends on the stored
 * hook method, so isAllowed must have resolved it before any onInvoke call. The reflective
 * failures caught here are reported through the config's reportFailure, each with its own message,
 * and end in false or a plain return.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * FeatureToggle that hooks methods through static methods
 * of the given target class.
 *
 */
public class ReflectionHook implements FeatureToggle {

    private static final String tag = ReflectionHook.class.getSimpleName();
    private Class<?> targetClass;
    private ClientConfig config;
    /**
     * Null until isAllowed finds the method; invokeHook dereferences it.
     */
    private Method hookMethod;
    /**
     * Decoded at class load; each catch branch reports with its own index, so failures can be told
     * apart in reports.
     */
    private static final String[] messages = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    public ReflectionHook(Class<?> targetClass, ClientConfig config) {
        this.targetClass = targetClass;
        this.config = config;
    }

    @Override
    public boolean isAllowed(boolean isActive) {
        try {
            // The parameter types must match exactly, and getMethod finds only public methods,
            // inherited ones included; on a mismatch, hooking is refused before any other step
            // runs.
            hookMethod = targetClass.getMethod(messages[5],
                                 Class.class,
                                 int.class,
                                 Object.class,
                                 int.class);
        }
        catch (NoSuchMethodException e) {
            config.getConfig().reportFailure(tag, messages[4], DeviceIds.describe(e));
            return false;
        }

        try {
            HookStub.stub(null, null, null, null, null, null,
                null, null);

            String descriptor = Reflect.describeClass(HookStub.class);
            String location = Reflect.locateClass(HookStub.class);
            // Without a location the setup method cannot be given its arguments, so both a message
            // and a failure are reported and hooking is refused.
            if (location == null) {
                config.getConfig().reportMessage(messages[10]);
                config.getConfig().reportFailure(tag, messages[6], "");
                return false;
            }
            String sMethodName = messages[8];
            Method m = targetClass.getMethod(sMethodName, String.class,
                              String.class);
            // The setup method is static, hence the null receiver, and its boolean result becomes
            // the answer of isAllowed.
            return (boolean) m.invoke(null, descriptor, location);
        }
        catch (NoSuchMethodException e) {
            config.getConfig().reportFailure(tag, messages[7], DeviceIds.describe(e));
            return false;
        }
        catch (IllegalAccessException e) {
            config.getConfig().reportFailure(tag, messages[9], DeviceIds.describe(e));
            return false;
        }
        catch (InvocationTargetException e) {
            config.getConfig().reportFailure(tag, messages[3], DeviceIds.describe(e));
            return false;
        }
    }

    /**
     * Passes the declaring class, the flags, the method and the caller SDK version to the stored
     * hook. A NoSuchMethodException thrown inside the hook is unwrapped and rethrown, so onInvoke
     * reports it under its own message. Access failures and other invocation failures are reported
     * here and swallowed.
     */
    private void invokeHook(Class<?> clz, int i, Method m, int r) throws NoSuchMethodException {
        try {
            hookMethod.invoke(null, clz, i, m, r);
        }
        catch (IllegalAccessException e) {
            config.getConfig().reportFailure(tag, messages[2], DeviceIds.describe(e));
        }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) cause;
            }
            config.getConfig().reportFailure(tag, messages[1], DeviceIds.describe(e));
        }
    }

    @Override
    public void onInvoke(final Method method, final int callerSdkVersion, final boolean isEnabled) {
        try {
            Refresher.refresh(config);
            Class<?> clz = method.getDeclaringClass();
            // The flags read from the Method object are registered with the probe before the hook
            // receives them.
            int i = getMethodFlags(method);
            ReflectiveProbe.register(i, method);
            invokeHook(clz, i, method, callerSdkVersion);
        }
        catch (NoSuchMethodException e) {
            config.getConfig().reportFailure(tag, messages[12], DeviceIds.describe(e));
        }
        catch (NoSuchFieldException e) {
            config.getConfig().reportFailure(tag, messages[13], DeviceIds.describe(e));
        }
        catch (IllegalAccessException e) {
            config.getConfig().reportFailure(tag, messages[11], DeviceIds.describe(e));
        }
    }

    private static int getMethodFlags(Method m) throws NoSuchFieldException, IllegalAccessException {
        // Reads a named int field from the Method object itself; a missing or inaccessible field
        // surfaces as the exceptions that onInvoke catches and reports.
        return Reflect.readIntField(m, messages[0]);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // XOR with a mask chosen by index modulo 5; index 0 and index 5 both use mask 84.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
