package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class MethodHooks
{
    static boolean shimHookRan;
    private static volatile boolean viewHooksSuspended;
    private static final String[] strings;
    static boolean calendarHookRan;
    private static boolean enabled;
    private static boolean flagRequested;
    private static final Map<Method, HookHandler> methodCache;
    private static final Map<Method, CopyOnWriteArrayList<Interceptor>> interceptors;
    private static FeatureToggle installer;
    private static boolean initialized;
    private static boolean hooksLoaded;
    private static boolean started;
    private static boolean paused;
    private static final CallGuard lock;
    private static boolean loadRequested;
    private static boolean loadSucceeded;
    private static Class<?> targetClass;

    static
    {
        strings = new String[111];
        Arrays.fill(strings, "");
        lock = new CallGuard();
        interceptors = new HashMap<>();
        methodCache = new HashMap<>();
    }

    /**
     * Pausing changes only which flag isReadyToSend consults; isConfigured and isAvailable ignore
     * it.
     */
    public static synchronized void pause()
    {
        paused = true;
    }

    public static synchronized void resume()
    {
        paused = false;
    }

    public static void setReady(boolean ready)
    {
        hooksLoaded = ready;

        // Only clearing the flag is logged; setting it stays silent.
        if (hooksLoaded == false)
        {
            Logger.infoTagged(strings[89], strings[90]);
        }
    }

    public static void setStarted(boolean hooksStarted)
    {
        started = hooksStarted;

        if (started == false)
        {
            Logger.infoTagged(strings[78], strings[79]);
        }
    }

    public static synchronized boolean isReadyToSend()
    {
        // While paused readiness follows the started flag, otherwise the loaded flag
        if (!initialized || (paused ? !started : !hooksLoaded))
        {
            return false;
        }

        return true;
    }

    public static synchronized boolean isConfigured()
    {
        if (!initialized || (!hooksLoaded))
        {
            return false;
        }

        return true;
    }

    public static synchronized boolean isAvailable()
    {
        // Unlike the checks above, this ignores initialized and paused, so either flag alone is
        // enough.
        if (hooksLoaded || started)
        {
            return true;
        }

        return false;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void suspendViewHooks()
    {
        viewHooksSuspended = true;
    }

    public static void resumeViewHooks()
    {
        viewHooksSuspended = false;
    }

    public static boolean isInHookedCall()
    {
        return lock.getCount() > 0;
    }

    private static boolean isProblematicDevice()
    {
        String release = Build.VERSION.RELEASE;

        // Any release starting with "5", such as "5.0" or "5.1.1", goes on to the checks below;
        // every other version returns false.
        if (!release.startsWith("5"))
        {
            return false;
        }

        // On a 64-bit device every 5.x release is flagged without looking at brand or model.
        if (DeviceInfo.is64Bit())
        {
            return true;
        }

        // Brand and model are lowercased, so the prefix checks against the string table ignore the
        // case of the build values.
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        if (brand.startsWith(strings[48]))
        {
            if (model.startsWith(strings[50])
                    || model.startsWith(strings[47])
                    || model.startsWith(strings[49])
                    || model.startsWith(strings[51]))
            {
                return true;
            }

            return false;
        }

        if (!DeviceInfo.is64Bit())
        {
            return false;
        }

        if (!brand.startsWith(strings[46]))
        {
            return false;
        }

        if (!model.startsWith(strings[45]))
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the hooking module and checks that hooks work; returns true once everything is set up
     */
    public synchronized static boolean initialize(Context context, ClientConfig config, boolean testMode) {
        // On API 21 and later with Config.enabled, this returns false before anything is loaded.
        if (isLollipopOrLater() && Config.enabled) {
            return false;
        }

        loadClasses();

        if (!loadModule(context, config)) {
            Logger.debugRemoteOnly(strings[43], strings[42]);
            return false;
        }

        if (!installer.isAllowed(testMode)) {
            Logger.debugRemoteOnly(strings[36], strings[37]);
            return false;
        }

        if (!verifyHooks()) {
            Logger.debugRemoteOnly(strings[41], strings[38]);
            return false;
        }

        if (!installer.isActive()) {
            Logger.debugRemoteOnly(strings[40], strings[39]);
            return false;
        }

        // Reached only after every step above has succeeded.
        initialized = true;
        return true;
    }

    /**
     * Loads the hooking module once; false when there is none
     */
    private static boolean loadModule(Context context, ClientConfig config) {
        if (!loadRequested) {
            loadRequested = true;
            targetClass = loadClassFromJar(context, strings[35], strings[84]);
            if (targetClass != null) {
                installer = new ReflectionHook(targetClass, config);
                loadSucceeded = true;
            }
        }

        return loadSucceeded;
    }

    /**
     * Loads a fixed list of classes up front, ignoring any failure
     */
    private static void loadClasses() {
        try {
            // Class.forName also initializes each class. All the loads share one try block, so the
            // first failure skips the rest.
            Class.forName(strings[69]);
            Class.forName(strings[70]);
            Class.forName(strings[59]);
            Class.forName(strings[62]);
            Class.forName(strings[71]);
            Class.forName(strings[75]);
            Class.forName(strings[72]);
            Class.forName(strings[58]);
            Class.forName(strings[67]);
            Class.forName(strings[65]);
            Class.forName(strings[64]);
            Class.forName(strings[61]);
            Class.forName(strings[54]);
            Class.forName(strings[63]);
            Class.forName(strings[73]);
            Class.forName(strings[74]);
            Class.forName(strings[76]);
            Class.forName(strings[56]);
            Class.forName(strings[77]);
            Class.forName(strings[68]);
            Class.forName(strings[55]);
            Class.forName(strings[53]);
            Class.forName(strings[57]);
            Class.forName(strings[66]);
            Class.forName(strings[60]);
            Class.forName(strings[52]);
        } catch (Exception e) {
        }
    }

    /**
     * When not ready, runs a garbage collection on Lollipop and later and clears the debug flag
     */
    static void collectGarbageIfNeeded() {
        try {
            // Not being ready and an exception from isReadyToSend both lead into the same catch
            // path.
            if (!isReadyToSend()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }

            shimHookRan = false;
        }
    }

    /**
     * Installs test hooks, calls the hooked methods and reports whether both flags were set by them
     */
    private static boolean verifyHooks() {
        try {
            try {
                Method method = PlatformShim.class.getDeclaredMethod("a", String.class);
                MethodHooks.registerInterceptor(method, new StringArgHook(), 1, false);
                PlatformShim.invokeFlag(strings[95]);

                // Before API 24, a second hook on GregorianCalendar is installed and triggered as
                // well.
                if (!isNougatOrLater()) {
                    Method m2 = GregorianCalendar.class.getDeclaredMethod(strings[94]);
                    MethodHooks.registerInterceptor(m2, new ForceEnableHandler(), 0, false);
                    new GregorianCalendar().setGregorianChange(new Date());
                }

                if (isNougatOrLater() || Interceptor.limit != 0) {
                    Method shortCircuitHook = GregorianCalendar.class.getDeclaredMethod(strings[93], int.class, int.class);
                    Method after = GregorianCalendar.class.getDeclaredMethod(strings[92]);

                    if (shortCircuitHook != null && after != null) {
                        MethodHooks.registerInterceptor(shortCircuitHook, new ForceEnableHandler(), 0, false);

                        // Exceptions from the triggered call are ignored; only the two flags
                        // decide the result.
                        try {
                            after.invoke(new GregorianCalendar());
                        } catch (Exception e) {
                        }
                    }
                }

                // True only if both shimHookRan and calendarHookRan are set once the hooked calls
                // above have run.
                return shimHookRan && calendarHookRan;
            } catch (NoSuchMethodException e) {
                return false;
            }
        } catch (Throwable t) {
            // Any failure during the checks, checked exceptions included, reaches the caller
            // unwrapped rather than counting as a failed check.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Runs once: loads the module and reads the named flag from it
     */
    public synchronized static void initFlagByName(ClientConfig config, Context context, String name) {
        if (flagRequested) {
            return;
        }

        // Set before loading, so this runs at most once and a failed load is not retried.
        flagRequested = true;

        // Below API 9, or when the module fails to load, enabled keeps its current value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || !loadModule(context, config)) {
            return;
        }

        enabled = readFlag(config, name);
    }

    /**
     * Reads a boolean for the given name through a static method of the loaded class
     */
    private static boolean readFlag(ClientConfig config, String name) {
        try {
            Method m = targetClass.getMethod(strings[97], String.class);
            boolean value = (Boolean) m.invoke(null, name);
            Logger.debugRemoteOnly(strings[103], strings[99] + value + strings[98] + name);

            return value;
        } catch (NoSuchMethodException e) {
            config.getConfig().reportFailure(strings[105], strings[102], DeviceIds.describe(e));
        } catch (IllegalAccessException e) {
            config.getConfig().reportFailure(strings[101], strings[104], DeviceIds.describe(e));
        } catch (InvocationTargetException e) {
            config.getConfig().reportFailure(strings[96], strings[100], DeviceIds.describe(e));
        }
        // Every reflective failure is logged and treated as false.
        return false;
    }

    public static void clearFlag() {
        // -1 is passed through as the value that clears the flag.
        setFlagValue(-1);
    }

    /**
     * Passes the value to a static method of the loaded class when debugging is enabled
     */
    public static void setFlagValue(int value) {
        if (Config.debugEnabled) {
            Logger.errorTagged(strings[110], strings[106]);

            try {
                targetClass.getMethod(strings[108], int.class).invoke(null, value);
            } catch (Exception e) {
                Logger.errorTagged(strings[107], strings[109] + e);
            }
        }
    }

    /**
     * Register experiment interceptor for method
     */
    synchronized static void registerInterceptor(Method method, Interceptor interceptor, int argc, boolean testMode) {
        int depth = Interceptor.depth;
        if (depth == 0) {
            // manage interceptor list
            if (!interceptors.containsKey(method)) {
                if (!methodCache.containsKey(method)) {
                    installer.onInvoke(method, argc, testMode);
                }
                interceptors.put(method, new CopyOnWriteArrayList<Interceptor>());
            }
            interceptors.get(method).add(interceptor);
            return;
        }

        Logger.sendRemote = !Logger.sendRemote;
    }

    /**
     * Registers an interceptor for a method with no argument count, once hooks are ready
     */
    public synchronized static void registerWhenEnabled(Method method, Interceptor interceptor) {
        if (!isReadyToSend()) {
            return;
        }

        registerInterceptor(method, interceptor, 0, false);
    }

    /**
     * Registers an interceptor for a method with up to five parameters, once hooks are ready
     */
    public synchronized static void registerWithParams(Method method, Interceptor interceptor) {
        if (!isReadyToSend()) {
            return;
        }

        Class<?>[] paramTypes = method.getParameterTypes();

        // More than five parameters is rejected, so argc is always between 0 and 5.
        if (paramTypes.length > 5) {
            throw new IllegalArgumentException(strings[44]);
        }

        registerInterceptor(method, interceptor, paramTypes.length, false);
    }

    /**
     * Same as registerWhenEnabled, unless the method already has interceptors
     */
    public synchronized static void registerFallback(Method method, Interceptor interceptor) {
        // The check and the registration both run under the class lock. A method that already has
        // interceptors keeps only those. The readiness check is left to registerWhenEnabled.
        if (!interceptors.containsKey(method)) {
            registerWhenEnabled(method, interceptor);
        }
    }

    /**
     * Same as registerWithParams, unless the method already has interceptors
     */
    public synchronized static void registerHook(Method method, Interceptor interceptor) {
        if (!interceptors.containsKey(method)) {
            registerWithParams(method, interceptor);
        }
    }

    /**
     * Looks up the method by name and parameter types and registers the interceptor; false if not found
     */
    public static boolean registerMethod(Interceptor interceptor, Class<?> clazz, String name, Class<?>... params) {
        // Returns false only when the method is not found. If hooks are not ready, the
        // registration is silently skipped and this still returns true.
        try {
            Method method = Reflect.findMethod(clazz, name, params);
            MethodHooks.registerWithParams(method, interceptor);
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    /**
     * Registers the interceptor for every declared method of that name in the class and its superclasses
     */
    public static void registerHierarchy(Class<?> targetClass, String methodName, Interceptor interceptor) {
        int limit = Interceptor.limit;
        // getSuperclass() returns null past Object or for an interface, which ends the recursion.
        if (targetClass == null) {
            return;
        }

        // getDeclaredMethods() includes private methods but not inherited ones, so each class in
        // the chain is scanned on its own.
        for (Method method : targetClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                MethodHooks.registerFallback(method, interceptor);
            }

            if (limit != 0) {
                break;
            }
        }

        MethodHooks.registerHierarchy(targetClass.getSuperclass(), methodName, interceptor);
    }

    /**
     * Register an method handler for method
     */
    synchronized static void registerMethodHandler(Method method, HookHandler methodHandler) {
        int depth = Interceptor.depth;
        if (depth == 0 && !methodCache.containsKey(method) && !interceptors.containsKey(method)) {
            installer.onInvoke(method, 0, false);
        }

        // Replaces any earlier handler for this method.
        methodCache.put(method, methodHandler);

        if (Logger.sendRemote) {
            depth++;
            Interceptor.depth = depth;
        }
    }

    /**
     * Entry for a hooked call; skipped for views while view hooks are suspended, else run under the call guard
     */
    public static Object callHooked(Object target, Method method, Object proxy, Object... args) {
        // While view hooks are suspended, calls on View targets return proxy directly and never take the call guard.
        if (viewHooksSuspended && target instanceof View) {
            return proxy;
        }

        MethodHooks.lock.acquire();
        try {
            return Constants.invoke(strings[91], proxy, new ReflectiveInvocation(method, target, proxy, args));
        } finally {
            MethodHooks.lock.release();
        }
    }

    /**
     * Passes a hooked call to the method's handler, or else to each of its interceptors
     */
    static Object dispatch(Object target, Method method, Object result, Object[] params) {
        int limit = Interceptor.limit;
        HookHandler methodHandler;
        CopyOnWriteArrayList<Interceptor> interceptorList;
        // Only the lookups hold the class lock. The interceptor list is copy-on-write, so a
        // registration that lands during the loop below does not disturb the iteration.
        synchronized (MethodHooks.class) {
            methodHandler = methodCache.get(method);
            interceptorList = interceptors.get(method);
        }

        // A handler takes precedence. Its return value replaces the result, and the interceptors
        // are not called.
        if (methodHandler != null) {
            return methodHandler.handle(method, target, result);
        }

        if (interceptorList != null) {
            for (Interceptor interceptor : interceptorList) {
                interceptor.invoke(method, target, params);

                if (limit != 0) {
                    break;
                }
            }
        }

        return result;
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True above API 25; on API 23 to 25 depends on a Build.VERSION field being non-zero
     */
    static boolean supportsHooks(ClientConfig config) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        }

        // On API 23 to 25 the answer depends on the field being non-zero. If the field cannot be
        // read, that counts as supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.class.getField(strings[80]).getInt(null) == 0) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return true;
            }
        }

        // Below API 23 this always returns false.
        return false;
    }

    static boolean isNougatSeries() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Writes the decoded data into a cached JAR and loads a class from it through a reflectively created class loader
     */
    private static Class<?> loadClassFromJar(Context context, String jar, String className) {
        try {
            byte[] data = PayloadDecoder.decode(jar);
            File file = new File(context.getCacheDir(), strings[86] + className + strings[87]);

            // A cached JAR for this class name is reused. It is written only when missing.
            if (!file.exists()) {
                File tempFile = File.createTempFile(strings[88], strings[83], context.getCacheDir());

                // Write the data into a temporary JAR, then move it into place
                try (JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(tempFile))) {
                    jarStream.putNextEntry(new JarEntry(strings[85]));

                    jarStream.write(data);
                    jarStream.closeEntry();
                }

                // The file reaches its final name only after the JAR has been fully written and
                // closed.
                tempFile.renameTo(file);
            }

            Class<?> loaderClass = Class.forName(strings[82]);
            Constructor<?> ctor = loaderClass.getConstructor(String.class, String.class, String.class, ClassLoader.class);

            // The arguments are the JAR path, the cache directory, a null third string and this
            // class's loader as the parent.
            Object instance = ctor.newInstance(file.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
            Method m = instance.getClass().getMethod(strings[81], String.class);
            return (Class<?>) m.invoke(instance, strings[84]);
        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        }

        // Any of the caught failures yields null. Runtime exceptions still propagate.
        return null;
    }

    /**
     * Throws the given throwable without the compiler requiring it to be declared
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the throwable leaves as is, checked or not. The
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)", which the
        // compiler treats as ending the path; this method never returns normally.
        throw (T) thrown;
    }
}
