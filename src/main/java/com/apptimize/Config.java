/*
 * Holds process-wide static switches and sends error reports to remote logging. Each report
 * formats an ErrorCode or a message, with optional details, and passes it to
 * Logger.errorTaggedRemoteOnly, adding the API key once an ExperimentManager has been set.
 * setExperimentManager and the read inside report share this instance's lock.
 */
package com.apptimize;

import android.util.Log;

import java.util.Map;

public class Config {
    private static final String TAG = Config.class.getSimpleName();

    public static boolean debugBuild;
    static boolean logToggle;
    public static boolean debugEnabled;
    public static boolean debugMode;
    public static boolean developerModeBlocked;
    public static boolean enabled;
    public static boolean pollingEnabled;
    public static boolean strictThreadChecks;
    public static boolean verbose;
    public static String serverUrl;
    public static String debugSettings;

    private ExperimentManager experimentManager;

    static void loadDebugSettings() {
        // Copies serverUrl as it stands now, so it picks up a value only if serverUrl has already
        // been set.
        debugSettings = serverUrl;
    }

    public synchronized void setExperimentManager(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    public void report(ErrorCode code) {
        report(code, (Map<String, ?>) null);
    }

    /**
     * Turns the throwable into its stack-trace text and sends it, together with the code's name,
     * inside a CrashReportMap.
     */
    public void report(ErrorCode code, Throwable error) {
        report(code, new CrashReportMap(this, code.name(), Log.getStackTraceString(error)));
    }

    public void report(ErrorCode code, Map<String, ?> details) {
        ExperimentManager manager;
        // The manager is read under the lock but used outside it, so the logging call never holds
        // the lock.
        synchronized (this) {
            manager = experimentManager;
        }
        // Example: JSON_PARSE with no details and no manager logs "JSON_PARSE " with a trailing
        // space; with a manager, a space and the API key are appended.
        Logger.errorTaggedRemoteOnly(TAG, code + " " + (details != null ? details : "")
                + (manager != null ? " " + manager.getApiKey() : ""));
    }

    public void reportFailure(String tag, String message, String details) {
        Logger.errorTaggedRemoteOnly(tag, message + " " + details);
    }

    public void reportMessage(String message) {
        Logger.errorTaggedRemoteOnly(TAG, new DescriptionMap(this, message).toString());
    }
}
