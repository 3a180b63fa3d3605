/*
 * Runs one-time SDK startup while holding Apptimize.lock, so concurrent runs execute one after
 * another. The steps run in order: the optional multiprocess preference store, then the config
 * store, the log level and a process check. It then marks the SDK initialized and, inside an
 * environment enter/exit pair, enables hooks, loads and trims user properties, calls setup and
 * sets the stage to INITIAL. Once initialized is true, later runs only log a debug message.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

final class InitTask implements Runnable {
    /**
     * Log messages filled in by the static block when the class loads; each log call below picks
     * its message by slot.
     */
    private static final String[] strings;
    final Context context;
    final String appKey;
    final ApptimizeOptions options;

    InitTask(ApptimizeOptions options, Context context, String appKey) {
        this.options = options;
        this.context = context;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        // Every read and write of the shared Apptimize fields here happens under this lock, which
        // also keeps two runs from both seeing initialized as false.
        synchronized(Apptimize.lock) {
            if (Apptimize.initialized) {
                Logger.debug(Apptimize.tag, strings[3]);
            } else {
                // In multiprocess mode the preference store is initialized before the config store
                // is built.
                if (this.options.isMultiprocessModeEnabled()) {
                    PreferenceStore.getInstance().init(this.context);
                }

                boolean isMainProcess = DeviceInfo.isMainProcess(this.context);
                // The config store is created only once. It is reused if an earlier run already
                // built it, including a run that later returned early.
                if (Apptimize.configStore == null) {
                    Apptimize.configStore = new ConfigStore(this.context, Apptimize.environment, this.options.isMultiprocessModeEnabled(), isMainProcess);
                }

                // When logIfSwitchedOff returns true, the rest of startup is skipped and
                // initialized stays false.
                if (!Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.INFO, Apptimize.tag, strings[2])) {
                    Logger.setLevel(this.options.getLogLevel());
                    // Multiprocess mode attaches the client in every process, but a secondary
                    // process still stops when enforceMainProcess is set. Without multiprocess
                    // mode, any non-main process stops. In both cases initialized stays false, so
                    // a later run in the same process repeats these checks.
                    if (this.options.isMultiprocessModeEnabled()) {
                        Apptimize.attachClient(this.context);
                        if (Apptimize.enforceMainProcess && !isMainProcess) {
                            Logger.warningTagged(Apptimize.tag, strings[4]);
                            return;
                        }
                    } else if (!isMainProcess) {
                        Logger.warningTagged(Apptimize.tag, strings[4]);
                        return;
                    }

                    Log.i(Apptimize.tag, strings[1] + DeviceIds.describe());
                    // This flag is set before the try block, and the catch below returns without
                    // clearing it.
                    Apptimize.initialized = true;
                    // enter is paired with exit in the finally block, so the environment is exited
                    // on success, on the caught exception and on any other exception.
                    Apptimize.environment.enter();

                    try {
                        MethodHooks.setReady(this.options.isVisualChangesEnabled());
                        MethodHooks.setStarted(this.options.isThirdPartyEventImportingEnabled());
                        if (Apptimize.configStore != null) {
                            // The same Properties object, after passing through trimProperties, is
                            // handed to both startHooks and setup.
                            Properties userProps = Apptimize.loadProperties(this.context);
                            ApptimizeManager.trimProperties(userProps);
                            // Both calls receive the application context rather than the context
                            // passed to this task.
                            Apptimize.startHooks(this.context.getApplicationContext(), userProps);
                            Apptimize.setup(this.context.getApplicationContext(), this.appKey, DeviceInfo.buildDeviceState(this.context), this.options, userProps);
                            // The stage moves to INITIAL only after setup returns normally.
                            Apptimize.setStage(SetupStage.INITIAL);
                        }
                    } catch (InvalidPropertyException exception) {
                        // An invalid property logs an error and ends the run; the finally block
                        // still exits the environment.
                        Log.e(Apptimize.tag, strings[0], exception);
                        return;
                    } finally {
                        Apptimize.environment.exit();
                    }

                }
            }
        }
    }

    // Decodes the string table.
    static {
        // Slots are filled in order 0 to 4. Flag -1 takes the default case for slot 0. Each
        // numbered case stores its slot and sets the next slot index and flag, until case 3 stores
        // slot 4 and leaves the loop.
        String[] decoded = new String[5];
        String[] holder = decoded;
        int holder_index = 0;
        String str = "";
        int flag = -1;
        outer:
        while (true) {
            int currentFlag = flag;
            char[] chars = str.toCharArray();
            int len = chars.length;
            int idx = 0;
            int limit = len;
            char[] val = chars;
            boolean loop = (len == 1) ? false : true;
            while (true) {
                if (!loop) {
                    char[] current = val;
                    int position = idx;
                    while (true) {
                        char c = current[position];
                        int key;
                        // The key depends on the character index mod 5; for example, index 11
                        // gives 11 mod 5 = 1 and uses the case 1 key.
                        switch (idx % 5) {
                            case 0:
                                key = 81;
                                break;
                            case 1:
                                key = 49;
                                break;
                            case 2:
                                key = 36;
                                break;
                            case 3:
                                key = 105;
                                break;
                            default:
                                key = 66;
                                break;
                        }
                        current[position] = (char) (c ^ key);
                        idx++;
                        if (limit != 0) {
                            break;
                        }
                        current = val;
                        position = limit;
                    }
                    loop = true;
                    continue;
                }
                if (limit <= idx) {
                    String appendValue = new String(val).intern();
                    switch (currentFlag) {
                        case 0:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 2;
                            str = "";
                            flag = 1;
                            continue outer;
                        case 1:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 3;
                            str = "";
                            flag = 2;
                            continue outer;
                        case 2:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 4;
                            str = "";
                            flag = 3;
                            continue outer;
                        case 3:
                            holder[holder_index] = appendValue;
                            break outer;
                        default:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 1;
                            str = "";
                            flag = 0;
                            continue outer;
                    }
                }
                loop = false;
            }
        }
        strings = decoded;
    }
}
