/*
 * Static logging facade over android.util.Log that every public method reaches through log or
 * logWithThrowable. Untagged calls do nothing unless Config.debugBuild is set, while tagged calls
 * in a non-debug build still log but under a fixed tag. Calls with remote set skip
 * Heartbeat.record and otherwise take the same path. Other calls are recorded with Heartbeat
 * before the level filter, so a message below the threshold is still recorded. In non-debug builds
 * the level from setLevel then decides what reaches Logcat, debug builds skip that filter, and
 * each level writes with its own prefix.
 */
package com.apptimize;

import android.util.Log;

/**
 * Logging that redirects to body of messages intended for android logging framework.
 */
public class Logger {
    public static boolean sendRemote;
    public static boolean forceLog;
    /**
     * The filter passes a call whose level ordinal is not below this level's ordinal; it starts at
     * VERBOSE.
     */
    private static ApptimizeOptions.LogLevel level = ApptimizeOptions.LogLevel.VERBOSE;
    private static final String[] MESSAGES;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        MESSAGES = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            MESSAGES[index] = decode(encoded[index]);
        }
    }

    // Message prefixes are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        // Same five-key XOR cycle as the other decoders but with different keys; for example
        // position 6 gives 6 % 5 = 1 and key 121.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setLevel(ApptimizeOptions.LogLevel logLevel) {
        // Affects only non-debug builds, because the level check in log and logWithThrowable is
        // skipped when Config.debugBuild is set.
        level = logLevel;
    }

    /**
     * Copies the chain recursively, keeping each message but only the top stack frame; for
     * example, an exception with 30 frames and a cause with 10 becomes two plain Throwables of one
     * frame each, and null returns null.
     */
    private static Throwable trimThrowable(Throwable source) {
        if (source == null) {
            return null;
        }
        // The copy is a plain Throwable, so the original exception class is not carried over.
        Throwable ret = new Throwable(source.getMessage(), trimThrowable(source.getCause()));
        if (source.getStackTrace().length == 0) {
            ret.setStackTrace(new StackTraceElement[0]);
        } else {
            ret.setStackTrace(new StackTraceElement[]{source.getStackTrace()[0]});
        }
        return ret;
    }

    public static void debug(String tag, String message) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, error);
    }

    public static void error(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, error);
    }

    public static void info(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, error);
    }

    public static void verbose(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warning(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, error);
    }

    /**
     * The Tagged variants pass tagged=true, which lets them log in non-debug builds under the
     * fixed tag.
     */
    public static void debugTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR,true, false, tag, message);
    }

    public static void errorTagged(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR,true, false, tag, message, error);
    }

    public static void infoTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO,true, false, tag, message);
    }

    public static void infoTagged(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO,true, false, tag, message, error);
    }

    public static void verboseTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE,true, false, tag, message);
    }

    public static void warningTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING,true, false, tag, message);
    }

    public static void warningTagged(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING,true, false, tag, message,
                error);
    }

    /**
     * The RemoteOnly variants pass remote=true, which only skips Heartbeat.record; they still
     * write to Logcat under the same rules.
     */
    public static void debugRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.DEBUG,false, true, tag, message);
    }

    public static void debugRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG,false, true, tag, message, error);
    }

    public static void errorRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR,false, true, tag, message);
    }

    public static void errorRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR,false, true, tag, message, error);
    }

    public static void infoRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO,false, true, tag, message);
    }

    public static void infoRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO,false, true, tag, message, error);
    }

    public static void warningRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING,false, true, tag, message);
    }

    public static void warningRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING,false, true, tag, message, error);
    }

    /**
     * Both flags are set: the call is logged under the fixed tag in non-debug builds and is not
     * recorded with Heartbeat.
     */
    public static void debugTaggedRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.DEBUG,true, true, tag, message);
    }

    public static void errorTaggedRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR,true, true, tag, message);
    }

    public static void errorTaggedRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR,true, true, tag, message, error);
    }

    public static void infoTaggedRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO,true, true, tag, message);
    }

    public static void verboseTaggedRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE,true, true, tag, message);
    }

    public static void warningTaggedRemoteOnly(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING,true, true, tag, message);
    }

    public static void warningTaggedRemoteOnly(String tag, String message, Throwable error) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING,true, true, tag, message, error);
    }

    private static void log(ApptimizeOptions.LogLevel method, boolean tagged,
                            boolean remote, String tag, String message) {
        // In a non-debug build an untagged call returns here, before Heartbeat recording, so it
        // leaves no trace at all.
        if (!Config.debugBuild) {
            if (tagged) {
                // The caller's tag is replaced, so in non-debug builds every tagged message shares
                // one tag.
                tag = MESSAGES[10];
            } else {
                return;
            }
        }

        if (!remote) {
            // Recorded before the level check with no throwable, so filtered-out messages still
            // reach Heartbeat.
            Heartbeat.record(method.getTag(), tag, message, null);
        }

        if (!Config.debugBuild) {
            // Example: with level set to ERROR, a DEBUG call returns here whenever DEBUG's ordinal
            // is lower than ERROR's.
            if (level.ordinal() > method.ordinal()) {
                return;
            }
        }

        // There is no default branch, so a level not listed here writes nothing to Logcat.
        switch (method) {
            case ERROR:
                Log.e(tag, MESSAGES[11] + message);
                break;
            case WARNING:
                Log.w(tag, MESSAGES[7] + message);
                break;
            case INFO:
                Log.i(tag, MESSAGES[9] + message);
                break;
            case DEBUG:
                Log.d(tag, MESSAGES[8] + message);
                break;
            case VERBOSE:
                Log.v(tag, MESSAGES[6] + message);
                break;

        }
    }

    private static void logWithThrowable(ApptimizeOptions.LogLevel method, boolean tagged,
                                         boolean remote, String tag, String message, Throwable throwable) {
        if (!Config.debugBuild) {
            if (tagged) {
                // Uses a different MESSAGES entry for the fixed tag than log does.
                tag = MESSAGES[4];
            } else {
                return;
            }
        }

        // Trimming happens before Heartbeat recording, so both Heartbeat and Logcat receive the
        // one-frame-per-cause copy.
        if (MethodHooks.isInHookedCall() && !Config.debugBuild) {
            throwable = trimThrowable(throwable);
        }
        if (!remote) {
            Heartbeat.record(method.getTag(), tag, message, throwable);
        }

        if (!Config.debugBuild) {
            if (level.ordinal() > method.ordinal()) {
                return;
            }
        }

        // The prefixes are taken from different MESSAGES entries than those used by log for the
        // same level.
        switch (method) {
            case ERROR:
                Log.e(tag, MESSAGES[2] + message, throwable);
                break;
            case WARNING:
                Log.w(tag, MESSAGES[3] + message, throwable);
                break;
            case INFO:
                Log.i(tag, MESSAGES[1] + message, throwable);
                break;
            case DEBUG:
                Log.d(tag, MESSAGES[5] + message, throwable);
                break;
            case VERBOSE:
                Log.v(tag, MESSAGES[0] + message, throwable);
                break;

        }
    }

}
