/*
 * Decides whether the SDK runs on this device in this process, and keeps that decision in
 * preferences. The constructor loads the remote and local config responses through FileAndLoader
 * and reads, then deletes, a leftover per-process cache file. From those results and two stored
 * device-ID sets it sets optedOut, switchedOff and remoteFlag. Later, handleServerSets merges
 * server-supplied ID lists into the same preferences and can switch the device off at runtime.
 * isActive and logIfSwitchedOff are the gates other code checks, and reportCachedState reports
 * what the constructor found; the switch state is guarded by the instance lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore
{
    private static final String TAG = ConfigStore.class.getSimpleName();

    /**
     * Holding the application context rather than the caller's context keeps an Activity from
     * being retained for the life of this store.
     */
    private final Context context;
    /**
     * Null only for a secondary process without multiprocess support, so the cache-file methods
     * assume the constructor got past its early return.
     */
    private final File cacheFile;
    /**
     * Stays empty unless the pid lookup succeeds, and an empty value selects the unsuffixed file
     * names in the three name getters.
     */
    private String processName = "";
    private final boolean optedOut;
    private boolean switchedOff;
    /**
     * True when this device's ID is in the stored checked-in set or in a server include list;
     * logIfSwitchedOff uses it to pick its message.
     */
    private boolean remoteFlag;
    private final boolean mainProcess;

    /**
     * Reported once by reportCachedState and then cleared, so a second call does not report it
     * again.
     */
    LoadResult cachedResponse = null;
    LoadResult localResponse = null;
    /**
     * Either the leftover cache-file text or a marker set by the constructor's checks; when
     * non-empty, reportCachedState reports DEVICE_DISABLED with it.
     */
    private String fileContents = null;

    public ConfigStore(final Context initContext, final ClientConfig clientConfig, final boolean isMultiprocess, final boolean isMainProcess)
    {
        final boolean flowFlag = Apptimize.branchFlag;
        switchedOff = false;
        remoteFlag = false;
        context = initContext.getApplicationContext();

        mainProcess = isMainProcess;
        // A secondary process in a single-process setup touches no files and starts switched off;
        // returning here leaves cacheFile null.
        if (!mainProcess && !isMultiprocess)
        {
            cacheFile = null;
            optedOut = false;
            fileContents = null;
            remoteFlag = false;
            switchedOff = true;
            return;
        }
        // Matches this pid among the running app processes to get a name that suffixes every file
        // name, so processes do not share files; if the lookup throws, the name stays empty.
        if (isMultiprocess) {
            try {
                int thisPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo app : ((ActivityManager)initContext.getSystemService(strings[23])).getRunningAppProcesses()) {
                    if (app.pid == thisPid) {
                        processName = app.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // The process name is optional; the default file names are used without it.
            }
        }

        // This must come after the process-name lookup, because the file-name getters read
        // processName.
        cachedResponse = FileAndLoader.load(initContext, clientConfig, getRemoteFileName());
        if (cachedResponse != null) {
            Logger.debugRemoteOnly(TAG, strings[30] + cachedResponse.getTimestamp().getTime() + " " + cachedResponse.getTimestamp() + strings[22] + cachedResponse.getDetails());
        }
        localResponse = FileAndLoader.loadForced(initContext, clientConfig, getLocalFileName());
        if (localResponse != null) {
            Logger.debugRemoteOnly(TAG, strings[21]+ localResponse.getTimestamp().getTime() + " " + localResponse.getTimestamp());
        }

        cacheFile = new File(initContext.getCacheDir(), getCacheFileName());
        fileContents = readCacheFile();
        // Readable content of any kind records the device ID, and the file is then deleted so the
        // same content is acted on only once; a missing or unreadable file yields null and skips
        // this.
        if (fileContents != null) {
            recordCurrentId();
            cacheFile.delete();
        }

        // If the first piece of the cached response's details matches a stored marker, a marker
        // goes into fileContents and the device ID is recorded, which makes reportCachedState
        // report DEVICE_DISABLED.
        if ((cachedResponse != null) && (cachedResponse.getDetails() != null) && (cachedResponse.getDetails().length() > 0)) {
            final String[] split = cachedResponse.getDetails().split("");
            if ((split.length > 0) && split[0].equals(strings[25])) {
                fileContents = strings[20];
                recordCurrentId();
            }
        }
        // Runs only if nothing above set fileContents. With the cached response at 1,000,000 ms
        // and the local one at 950,000 ms, 1,000,000 < 1,010,000, so the device is recorded; a
        // cached time of 1,020,000 would not be.
        if ((fileContents == null) && (cachedResponse != null) && (localResponse != null) && (cachedResponse.getTimestamp().getTime() < localResponse.getTimestamp().getTime() + 60 /* seconds */ * 1000 /* millis */)) {
            fileContents = strings[24];
            recordCurrentId();
        }

        // optedOut is final and is decided only here, from the stored set, so nothing later in
        // this class changes it.
        final Set<String> optedOutDevices = readStoredSet(strings[27]);
        optedOut = optedOutDevices.contains(com.apptimize.DeviceIds.getDeviceId());
        Logger.debugRemoteOnly(TAG, strings[28] + optedOut + strings[26] + optedOutDevices);

        final Set<String> checkedInDevices = readStoredSet(strings[29]);
        remoteFlag = checkedInDevices.contains(com.apptimize.DeviceIds.getDeviceId());
        // At start the device is switched off only if its ID is in the stored checked-in set;
        // handleServerSets and setSwitchedOff can change this later.
        switchedOff = remoteFlag;
        if (Logger.forceLog) {
            Apptimize.branchFlag = !flowFlag;
        }
    }

    /**
     * Returns the first token of the file, or null when the file is missing or any exception
     * occurs; for example, an empty file makes next() throw NoSuchElementException, which is
     * logged and gives null.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner s = null;
        String next = null;
        try {
            // When the charset entry is empty, the Scanner uses the platform default charset.
            s = strings[35].isEmpty() ? new Scanner(this.cacheFile) : new Scanner(this.cacheFile, strings[35]);
            next = s.useDelimiter(strings[36]).next();
        }
        catch (Exception e) {
            Logger.debugRemoteOnly(TAG, strings[34] + e);
        }
        finally {
            // Closing in finally releases the file handle even when next() throws.
            if (s != null) {
                s.close();
            }
        }
        return next;
    }

    /**
     * Adds this device's ID to a JSON-array set in preferences and writes it back. The HashSet
     * ignores a duplicate ID, so repeated calls do not grow the stored list. The log line includes
     * fileContents, which every caller sets just before calling.
     */
    private void recordCurrentId() {
        final String deviceId = com.apptimize.DeviceIds.getDeviceId();
        Logger.warningTagged(TAG, strings[6] + fileContents);
        final Set<String> readStoredSet = readStoredSet(strings[7]);
        readStoredSet.add(deviceId);
        this.storeValue(strings[5], new JSONArray(readStoredSet).toString());
    }

    /**
     * The exclude list replaces its stored set outright, and a missing key stores an empty array.
     * The include check sits in finally so it still runs if storing fails. shouldNotify is decided
     * under the lock, so onDeviceDisabled fires only on an on-to-off transition, and it is called
     * after the lock is released.
     */
    public void handleServerSets(final JSONObject jsonObject) {
        final Set<String> include = parseStringSet(jsonObject, strings[0]);
        try {
            final Set<String> exclude = parseStringSet(jsonObject, strings[2]);
            this.storeValue(strings[1], new JSONArray(exclude).toString());
        } finally {
            if (include.contains(com.apptimize.DeviceIds.getDeviceId())) {
                boolean shouldNotify = false;
                synchronized (this) {
                    if (!this.switchedOff) {
                        shouldNotify = true;
                    }
                    this.switchedOff = true;
                    this.remoteFlag = true;
                }
                if (shouldNotify) {
                    Apptimize.onDeviceDisabled();
                }
            }
        }
    }

    /**
     * The cache file name depends on the device ID as well as the process, so a changed device ID
     * will not pick up an older file.
     */
    private String getCacheFileName() {
        final String processName = this.processName;
        if (processName.equals("")) {
            return strings[10] + com.apptimize.DeviceIds.getDeviceId();
        }
        return strings[9] + processName + "" + com.apptimize.DeviceIds.getDeviceId();
    }

    /**
     * Uses the same name that the constructor loaded and that getCachePath resolves.
     */
    private String getRemoteFileName() {
        final String processName = this.processName;
        if (processName.equals("")) {
            return strings[14];
        }
        return strings[15] + processName;
    }

    private String getLocalFileName() {
        final String processName = this.processName;
        if (processName.equals("")) {
            return strings[4];
        }
        return strings[3] + processName;
    }

    public synchronized boolean isSwitchedOff() {
        return this.switchedOff;
    }

    public String getCachePath(final Context context) {
        return FileAndLoader.getFile(context, getRemoteFileName()).getAbsolutePath();
    }

    /**
     * Clearing this flag leaves optedOut untouched, so isActive can still return false.
     */
    public synchronized void setSwitchedOff(final boolean switchedOff) {
        this.switchedOff = switchedOff;
    }

    /**
     * Checks only switchedOff, not optedOut. It returns true after logging the reason plus s2
     * under tag s at the given level. The reason includes the device ID when remoteFlag is set,
     * and otherwise depends on whether this is the main process. A level that the switch does not
     * handle logs nothing but still returns true.
     */
    public boolean logIfSwitchedOff(final ApptimizeOptions.LogLevel logLevel, final String s, final String s2) {
        if (!this.isSwitchedOff()) {
            return false;
        }
        String str;
        if (this.remoteFlag) {
            str = strings[18] + com.apptimize.DeviceIds.getDeviceId() + strings[16];
        }
        else if (this.mainProcess) {
            str = strings[17];
        }
        else {
            str = strings[19];
        }
        final String string = str + s2;
        switch (logLevel) {
            case VERBOSE: {
                Logger.verboseTaggedRemoteOnly(s, string);
                break;
            }
            case DEBUG: {
                Logger.debugTaggedRemoteOnly(s, string);
                break;
            }
            case INFO: {
                Logger.infoTaggedRemoteOnly(s, string);
                break;
            }
            case WARNING: {
                Logger.warningTaggedRemoteOnly(s, string);
                break;
            }
            case ERROR: {
                Logger.errorTaggedRemoteOnly(s, string);
                break;
            }
        }
        return true;
    }

    /**
     * Overwrites the cache file with s and returns false if opening, writing or closing throws
     * IOException. It is synchronized with deleteCacheFile, so a write and a delete on the same
     * store do not interleave.
     */
    public synchronized boolean writeCacheFile(final String s) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(this.cacheFile);
            // When the charset entry is empty, the platform default charset encodes the text.
            final byte[] bytes = strings[8].isEmpty() ? s.getBytes() : s.getBytes(strings[8]);
            fileOutputStream.write(bytes, 0, bytes.length);
            fileOutputStream.flush();
            return true;
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex2) {
                    return false;
                }
            }
        }
    }

    public synchronized void deleteCacheFile() {
        this.cacheFile.delete();
    }

    /**
     * Active means neither the fixed opt-out nor the changeable switch applies.
     */
    public synchronized boolean isActive() {
        return !this.optedOut && !this.switchedOff;
    }

    /**
     * A missing key gives an empty set. If the JSON is malformed, the error is logged and the set
     * keeps only the entries read before the failure.
     */
    private synchronized Set<String> readStoredSet(final String s) {
        final HashSet<String> set = new HashSet<String>();
        final String b = PreferenceStore.getInstance().getString(this.context, s, null);
        if (b != null) {
            try {
                final JSONArray jsonArray = new JSONArray(b);
                int n = 0;
                while (true) {
                    final int length = jsonArray.length();
                    if (n == length) {
                        break;
                    }
                    set.add(jsonArray.getString(n));
                    ++n;
                }
            }
            catch (JSONException ex) {
                Logger.error(TAG, strings[13], ex);
            }
        }
        return set;
    }

    private synchronized void storeValue(final String s, final String s2) {
        PreferenceStore.getInstance().putString(this.context, s, s2);
    }

    /**
     * Unlike readStoredSet, a bad element is logged and skipped while the loop goes on; a missing
     * or non-array key gives an empty set.
     */
    private static Set<String> parseStringSet(final JSONObject jsonObject, final String s) {
        Set<String> set = new HashSet<String>();
        final JSONArray jsonArray = jsonObject.optJSONArray(s);
        if (jsonArray != null) {
            int i = 0;
            while (i != jsonArray.length()) {
                try {
                    set.add(jsonArray.getString(i));
                }
                catch (JSONException ex) {
                    Logger.error(TAG, strings[37], ex);
                }
                i++;
            }
        }
        return set;
    }

    public void reportCachedState(final ClientConfig clientConfig) {
        if (this.cachedResponse != null) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            if ((this.cachedResponse.getDetails() != null) && (this.cachedResponse.getDetails().length() > 0)) {
                hashMap.put(strings[11], this.cachedResponse.getDetails());
            }
            clientConfig.getConfig().report(ErrorCode.CACHED_RESPONSE, hashMap);
            this.cachedResponse = null;
        }
        // The return keeps this method to at most one DEVICE_DISABLED report per call. The marker
        // branch takes precedence over optedOut, and fileContents is not cleared, so a later call
        // reports it again.
        if ((this.fileContents != null) && (this.fileContents.length() != 0)) {
            final HashMap<String, String> hashMap2 = new HashMap<String, String>();
            hashMap2.put(strings[12], fileContents);
            clientConfig.getConfig().report(ErrorCode.DEVICE_DISABLED, hashMap2);
            return;
        }
        if (this.optedOut) {
            clientConfig.getConfig().report(ErrorCode.DEVICE_DISABLED);
        }
    }

    /**
     * Loads each file in the app files directory whose name has one of three prefixes, and the
     * load results are discarded. listFiles returns null when the directory cannot be read, which
     * the guard handles.
     */
    public static void replayCacheFiles(final Context context, final ClientConfig clientConfig) {
        final File[] listFiles = FileAndLoader.getAppFilesDir(context).listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (int length = listFiles.length, i = 0; i < length; ++i) {
                final File file = listFiles[i];
                if (file.getName().startsWith(strings[33]) || file.getName().startsWith(strings[32]) || file.getName().startsWith(strings[31])) {
                    FileAndLoader.load(context, clientConfig, file.getName());
                }
            }
        }
    }

    // Each entry is stored XOR-encoded with a key that repeats every five characters.
    private static String[] decodeStrings(final String[] encoded) {
        final String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Interning makes equal decoded entries share one instance.
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Decoded once during class initialization, so every indexed lookup in this class reads the
     * decoded form.
     */
    private final static String[] strings = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""});
}
