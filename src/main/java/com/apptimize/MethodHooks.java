package com.apptimize;

import android.os.Build;
import java.lang.reflect.Method;
import java.util.Map;

public class MethodHooks
{
    static boolean debugLogging;
    private static volatile boolean active;
    private static final String[] strings;
    static boolean forceReload;
    private static boolean enabled;
    private static boolean diagnosticsEnabled;
    private static Map<Method, MethodState> methodCache;
    private static boolean checking;
    private static boolean hooksLoaded;
    private static boolean started;
    private static boolean paused;
    private static final Lock lock;
    private static boolean loadRequested;
    private static boolean loadSucceeded;
    private static Class<?> targetClass;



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
        if (!checking || (paused ? !started : !hooksLoaded))
        {
            return false;
        }

        return true;
    }

    public static synchronized boolean isConfigured()
    {
        if (!checking || (!hooksLoaded))
        {
            return false;
        }

        return true;
    }

    public static synchronized boolean isAvailable()
    {
        // Unlike the checks above, this ignores checking and paused, so either flag alone is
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

    public static void enableDebug()
    {
        active = true;
    }

    public static void disableDebug()
    {
        active = false;
    }

    public static boolean hasCachedItems()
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
}
