/*
 * Gathers facts about the running Android app and device: which processes its activities and
 * services use, the app version, the CPU architecture, device naming, and whether a signing
 * certificate's subject holds a required set of parts. Log text and lookup keys come from STRINGS,
 * which the static block at the end fills, so every method depends on that block having run. Two
 * results are cached in static fields: the ABI, and the signature verdict, which is guarded by the
 * class lock. Several loops read a shared flag that ends them after the first element when it is
 * set.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked casts are needed because the list of running processes is read as a raw List.
 */
@SuppressWarnings("unchecked")
public class DeviceInfo {
    public static final String TAG;
    /**
     * Indexed by position; the decoding block at the end fixes what each index holds, so
     * reordering its entries changes what every caller logs or looks up.
     */
    private static final String[] STRINGS;

    /**
     * checkSignature accepts a certificate only if its subject parts contain every member of this
     * set, which is built from STRINGS[32] to STRINGS[34].
     */
    private static final Set<String> REQUIRED_SUBJECT_PARTS;
    /**
     * Null until isValidSignature first runs, then holds that verdict for the rest of the process.
     */
    private static Boolean validSignature = null;
    private static String cpuAbi = null;

    /**
     * Returns true when any declared activity runs in a process whose name differs from the
     * application's own process name, and also returns true when the package cannot be found. With
     * no activities the length is 0, so the loop returns false at once. When the flag is set, the
     * do-while stops after the first activity.
     */
    public static boolean hasActivitiesInOtherProcesses(Context context) {
        boolean earlyExit = Apptimize.branchFlag;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            // A null activity array is treated as empty.
            int length = activities == null ? 0 : activities.length;
            int i = 0;
            do {
                if (i >= length) {
                    return false;
                }
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                i = i + 1;
            } while (!earlyExit);
            return false;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.errorTagged(TAG, STRINGS[0]);
            return true;
        }
    }

    /**
     * Reads the stored GUID from preferences. If it is absent, the same AtomicReference is handed
     * to a GuidMigration run through the preference store, and whatever the reference holds
     * afterwards is returned, which may still be null if nothing set it.
     */
    public static String getGuid(Context context, ClientConfig clientConfig) {
        Context appContext = context.getApplicationContext();
        AtomicReference guidReference = new AtomicReference(null);
        try {
            guidReference.set(PreferenceStore.getInstance().getPreferences(appContext).getString(STRINGS[24], null));
            if (guidReference.get() == null) {
                PreferenceStore.getInstance().migrate(appContext, new GuidMigration(guidReference));
            }
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        return (String) guidReference.get();
    }

    /**
     * If the package cannot be found, the error is logged and STRINGS[17] is returned in place of
     * the version.
     */
    public static String getAppVersion(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.error(TAG, STRINGS[18], nameNotFoundException);
            versionName = STRINGS[17];
        }
        return versionName;
    }

    /**
     * A name set in the options wins. Otherwise the model is joined by a space to the first six
     * characters of deviceId; for example, model X and id abcdef123 give "X abcdef". A deviceId
     * shorter than six characters throws StringIndexOutOfBoundsException.
     */
    public static String getDeviceName(ApptimizeOptions options, String deviceId) {
        String deviceName;
        try {
            if (options.getDeviceName() != null) {
                deviceName = options.getDeviceName();
                return deviceName;
            }
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        }

        deviceName = Build.MODEL + " " + deviceId.substring(0, 6);
        return deviceName;
    }

    /**
     * Puts five entries: two constant values, the OS release, the enabled flag and the version
     * from getAppVersion.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean enabled) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(STRINGS[31], STRINGS[29]);
        deviceInfo.put(STRINGS[30], STRINGS[25]);
        deviceInfo.put(STRINGS[27], Build.VERSION.RELEASE);
        deviceInfo.put(STRINGS[26], enabled);
        deviceInfo.put(STRINGS[28], getAppVersion(context));
        return deviceInfo;
    }

    /**
     * Computes the primary ABI once and caches it: below Lollipop it uses Build.CPU_ABI, otherwise
     * the first entry of SUPPORTED_ABIS. When the flag is set, the pre-Lollipop branch falls
     * through and the value is overwritten with SUPPORTED_ABIS[0].
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;
                if (!Apptimize.branchFlag) {
                    return cpuAbi;
                }
            }

            cpuAbi = Build.SUPPORTED_ABIS[0];
            return cpuAbi;
        }
    }

    /**
     * Returns true only if all three checks pass: the ABI starts with STRINGS[15], is not equal to
     * STRINGS[16], and is not classified as x86 by isX86.
     */
    public static boolean isArmDevice() {
        String abi = getCpuAbi();
        if (!abi.startsWith(STRINGS[15])) {
            return false;
        }

        if (abi.equals(STRINGS[16])) {
            return false;
        }

        if (isX86()) {
            return false;
        }

        return true;
    }

    public static boolean isX86() {
        String abi = getCpuAbi();
        if (abi.equals(STRINGS[13]) || abi.startsWith(STRINGS[14])) {
            return true;
        }

        return false;
    }

    public static boolean is64Bit() {
        return getCpuAbi().endsWith(STRINGS[12]);
    }

    public static boolean isArm64() {
        return getCpuAbi().equals(STRINGS[11]);
    }

    /**
     * Capitalizes only the first letter of the manufacturer, so "samsung" becomes "Samsung", then
     * appends the model after a space. An empty manufacturer throws on charAt(0).
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Starts from a state with an empty token. Below Ice Cream Sandwich that state is returned
     * unchanged; otherwise DeviceStateCollector fills it.
     */
    public static ClientConfigState buildDeviceState(Context context) {
        ClientConfigState state = new ClientConfigState();
        state.token = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return state;
        }

        return DeviceStateCollector.collect(context, state);
    }

    /**
     * A thread without a Looper gets null from myLooper, so the check yields false for it.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Synchronized so that the first check runs once and later calls read the cached Boolean. The
     * verdict is not recomputed for a different context or clientConfig.
     */
    public static synchronized boolean isValidSignature(Context context, ClientConfig clientConfig) {
        if (validSignature == null) {
            validSignature = checkSignature(context, clientConfig);
        }

        return validSignature;
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * A stored preference flag under STRINGS[3] returns true at once. Otherwise the state token
     * must pass the prefix check, and then a VerificationTask runs on the background executor
     * while this thread blocks in future.get(). On success a preference under STRINGS[1] is set.
     */
    public static boolean runVerification(Context context, String key, ClientConfigState state, ServerClient serverClient, ClientConfig clientConfig) {
        if (PreferenceStore.getInstance().getBoolean(context, STRINGS[3], false)) {
            Logger.debug(TAG, STRINGS[4]);
            return true;
        } else {
            String stateKey = state.token;
            // The token needs at least 12 characters, and key must end with its first 12. For
            // example, the token "abcdefghijklmnop" requires key to end in "abcdefghijkl"; an
            // 11-character token fails immediately.
            if (stateKey.length() < 12 || !key.endsWith(stateKey.substring(0, 12))) {
                return false;
            }

            AtomicBoolean verified = new AtomicBoolean(false);
            Future future = SdkExecutors.background.submit(new VerificationTask(stateKey, serverClient, context, clientConfig, verified));

            try {
                future.get();
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt status before wrapping, so callers can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new RuntimeException(interruptedException);
            } catch (ExecutionException executionException) {
                throw new RuntimeException(executionException);
            }

            // The task reports its outcome only through the shared AtomicBoolean; future.get()
            // returning means only that the task finished.
            if (verified.get()) {
                PreferenceStore.getInstance().putBoolean(context, STRINGS[1], true);
                return true;
            } else {
                Logger.error(TAG, STRINGS[2] + stateKey);
                return false;
            }
        }
    }

    /**
     * Compares the application's declared process name with the name found for this pid. If the
     * current name cannot be found, getCurrentProcessName returns an empty string, which fails the
     * match unless the declared name is also empty.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String processName = packageInfo.applicationInfo.processName;
            boolean isMain = processName.equals(getCurrentProcessName(context));
            return isMain;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.errorTagged(TAG, STRINGS[19]);
            return false;
        }
    }

    /**
     * Returns the process name of the declared service whose name equals serviceName. Services
     * with a null name are skipped. If nothing matches, or if the package is missing, it logs and
     * returns an empty string.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        boolean earlyExit = Apptimize.branchFlag;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                ServiceInfo[] services = packageInfo.services;
                int length = services.length;

                for (int i = 0; i < length; ++i) {
                    ServiceInfo serviceInfo = services[i];
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }

                    if (earlyExit) {
                        break;
                    }
                }
            }

            Logger.warning(TAG, STRINGS[10] + serviceName + STRINGS[9]);
            return "";
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.errorTagged(TAG, STRINGS[8]);
            return "";
        }
    }

    /**
     * Scans the running processes for this process's pid. A null list, no match, or the flag
     * stopping the scan after the first entry each end in a logged warning and an empty string.
     */
    public static String getCurrentProcessName(Context context) {
        boolean earlyExit = Apptimize.branchFlag;
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            Logger.warning(TAG, STRINGS[6]);
            return "";
        } else {
            for (ActivityManager.RunningAppProcessInfo processInfo : (List<ActivityManager.RunningAppProcessInfo>) runningAppProcesses) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }

                if (earlyExit) {
                    break;
                }
            }

            Logger.warning(TAG, STRINGS[7]);
            return "";
        }
    }

    /**
     * Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE. Each signing certificate is parsed as
     * X.509, and the parts that the split yields from its subject name are put into a set; the
     * first certificate whose set contains all of REQUIRED_SUBJECT_PARTS returns true. A
     * certificate that does not match triggers a SIGNATURE_MISMATCH report when the package flags
     * mark it debuggable and clientConfig is non-null. A certificate that cannot be parsed is
     * logged and skipped.
     */
    private static boolean checkSignature(Context context, ClientConfig clientConfig) {
        boolean earlyExit = Apptimize.branchFlag;

        // Debuggable builds are always accepted
        if ((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.warningTagged(TAG, STRINGS[21], nameNotFoundException);
            return false;
        }

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(STRINGS[23]);
        } catch (CertificateException certificateException) {
            Logger.warningTagged(TAG, STRINGS[22], certificateException);
            return false;
        }

        Signature[] signatures = packageInfo.signatures;
        int i = 0;

        for (int signatureCount = signatures.length; i < signatureCount; ++i) {
            try {
                Signature signature = signatures[i];
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                Set<String> subjectParts = new HashSet<>(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")));
                if (subjectParts.containsAll(REQUIRED_SUBJECT_PARTS)) {
                    return true;
                }

                if ((packageInfo.applicationInfo.flags & 2) != 0 && clientConfig != null) {
                    clientConfig.getConfig().report(ErrorCode.SIGNATURE_MISMATCH, new CertificateDetails(certificate));
                }
            } catch (CertificateException certificateException) {
                Logger.infoTagged(TAG, STRINGS[20], certificateException);
            }

            // When the flag is set, only the first signature is examined.
            if (earlyExit) {
                return false;
            }
        }

        return false;
    }

    static {
        // Each entry is decoded by XOR with a rolling five-value mask
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each entry is XORed character by character with a mask picked by index modulo 5, then
        // interned, so equal decoded strings share one instance.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = DeviceInfo.class.getSimpleName();
        // Must come after the STRINGS assignment, because it reads entries 32 to 34.
        REQUIRED_SUBJECT_PARTS = new HashSet<>(Arrays.asList(new String[]{STRINGS[33], STRINGS[32], STRINGS[34]}));
    }
}
