/*
 * Static facade of the SDK, with its state held in static fields shared with the rest of the
 * package. The public setup stores the Properties under lock and posts an InitTask to a lazily
 * created main-looper Handler, so setup returns before that task runs. Reads go through current(),
 * which yields null before a manager exists or while switched off; the read then falls back to a
 * default or to null. Writes go through whenReady, which queues them in pendingCalls until a
 * manager is set, and flushPendingEvents replays them.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Apptimize {

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Guards properties and the check-then-queue step in whenReady. It is separate from the class
     * monitor that post and attachClient synchronize on.
     */
    static final Object lock = new Object();
    static final String tag = Apptimize.class.getSimpleName();
    static boolean branchFlag;
    static boolean enforceMainProcess;
    static boolean initialized;

    static final ClientConfig environment = new ClientConfig(new Config(), new TaskFactory(), new TaskLogger());
    static final HookSetup hookSetup = new HookSetup();
    static final AppStateMonitor appStateMonitor = new AppStateMonitor();
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    static OnExperimentRunListener onExperimentRunListener;
    static Map<String, Object> pendingData = new HashMap<>();
    static Map<String, Object> initialAttributes = new HashMap<>();

    static ConfigStore configStore;
    static ApptimizeManager manager;
    static CacheConfig cacheConfig;
    static boolean offlineMode;
    static SyncCoordinator client;
    static SyncTracker eventListener = new SyncTracker();
    static PreviewHandler callback;
    static Object resultListener; // handed to the runtime, which keeps it
    /**
     * Holds calls made through whenReady before manager is set.
     */
    static final PendingEvents pendingCalls = new PendingEvents();
    static PreviewController runtime;
    static ViewTrackingManager viewTrackingManager;
    static Properties viewTrackingOptions;
    static AttributeBinder attributeBinding;
    static WatchdogMonitor watchdog;
    static LifecycleSource lifecycleTracker;
    static ActivityMonitor activityMonitor;
    static ScreenMonitor screenMonitor;

    private static Properties properties;
    private static Handler handler;

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions(), new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties props) {
        synchronized (lock) {
            // Keeps the caller's Properties object itself; loadProperties later hands out copies
            // of it.
            properties = props;
        }
        post(new InitTask(options, context, appKey));
    }

    static void setup(Context context, String appKey, ClientConfigState state, ApptimizeOptions options, Properties props) {
        // Precondition: configStore must already be set, since it is used without a null check.
        // The cache file is written just before SdkInitializer runs and deleted once it returns.
        offlineMode = ApptimizeManager.isOfflineMode(props);
        configStore.writeCacheFile(appKey);
        new SdkInitializer(appKey, context, props, options, state).run();
        configStore.deleteCacheFile();
    }

    /**
     * Returns a fresh copy, so callers may change it without touching the stored settings. Before
     * any setup the copy is empty.
     */
    static Properties loadProperties(Context context) {
        Properties copy = new Properties();
        synchronized (lock) {
            if (properties != null) {
                copy.putAll(properties);
            }
        }
        return copy;
    }

    static void startHooks(Context context, Properties props) {
        post(new InitializeRunnable2(props, context));
    }

    static void setStage(SetupStage setupStage) {
    }

    /**
     * Handler creation is lazy and guarded by the class monitor, so concurrent first calls share
     * one Handler. Tasks posted this way run in order on the main thread.
     */
    private static synchronized void post(Runnable task) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(task);
    }

    static boolean isInitialized() {
        // Counts as initialized once lifecycleTracker is assigned, not when manager is.
        return lifecycleTracker != null;
    }

    static boolean useDefaultSink() {
        return cacheConfig.isOffline();
    }

    static SyncCoordinator getClient() {
        return client;
    }

    static synchronized void attachClient(Context context) {
        // Creates the ExperimentSyncer at most once; later calls keep the first client, even when
        // given a different context.
        if (client == null) {
            client = new ExperimentSyncer(ProxyFactory.lookup(), context.getApplicationContext(), environment.getConfig());
            client.attach(context.getApplicationContext());
        }
    }

    static void flushPendingEvents() {
        // Runs every call that pendingCalls.takeAll returns, on the calling thread, in the order
        // given.
        for (Runnable call : pendingCalls.takeAll()) {
            call.run();
        }
    }

    // The kill switch, as each facade task checks it
    private static boolean switchedOff() {
        return configStore != null && configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, tag, "");
    }

    static ApptimizeManager current() {
        return switchedOff() ? null : manager;
    }

    private static void whenReady(Runnable call) {
        // The switch check and the manager check happen under lock together with the enqueue, but
        // the call itself runs after the lock is released. Once switched off, calls are dropped
        // rather than queued.
        synchronized (lock) {
            if (switchedOff()) {
                return;
            }
            if (manager == null) {
                pendingCalls.add(call);
                return;
            }
        }
        call.run();
    }

    static void onDeviceDisabled() {
        Logger.warningTagged(tag, "disabled for this device");
    }

    public static void runTest(String testName, ApptimizeTest test) {
        ApptimizeManager core = current();
        // Without a manager the test still runs, through runTestMethod with null arguments. Either
        // path returns an exception instead of throwing it, and it is rethrown here on the
        // caller's thread.
        RuntimeException e = core != null ? core.runTest(testName, test) : ApptimizeManager.runTestMethod(test, null, testName, null);
        if (e != null) {
            throw e;
        }
    }

    public static <T> T getValue(ApptimizeVar<T> variable) {
        ApptimizeManager core = current();
        // A variable created with default 10 yields 10 whenever current() is null.
        return core != null ? core.getVariable(variable) : variable.defaultValue;
    }

    public static void track(String eventName) {
        // The lambda reads the static manager at the moment it runs, not when track is called.
        whenReady(() -> manager.trackEvent(eventName));
    }

    public static void track(String eventName, double value) {
        whenReady(() -> manager.addNumber(eventName, value));
    }

    public static void setUserAttribute(AttributeType scope, String key, Object value) {
        whenReady(() -> manager.setValueFor(scope, key, value));
    }

    public static void clearUserAttributes(AttributeType scope) {
        whenReady(() -> manager.clearFor(scope));
    }

    public static Map<String, Object> getUserAttributes(AttributeType scope) {
        ApptimizeManager core = current();
        // Returns null, not an empty map, before setup or while switched off; getTestInfo and
        // getHistory behave the same way.
        return core != null ? core.getDataFor(scope) : null;
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeManager core = current();
        return core != null ? core.getTestInfos() : null;
    }

    public static Map<Long, Map<String, Object>> getHistory() {
        ApptimizeManager core = current();
        return core != null ? core.getHistory() : null;
    }

    public static String getUserId() {
        return new ApptimizeStringProvider().get();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        // The listener calls run their task at once on the caller's thread, unlike the calls that
        // go through whenReady and may be queued.
        new ExperimentListenerTask(listener).run();
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        new ExperimentsListenerRegistration(listener).run();
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        new ListenerRemovalTask(listener).run();
    }

    public static void forceVariant(long variantId) {
        // Runs VariantTask at once, whereas removeForcedVariant and clearForcedVariants go through
        // whenReady and may be queued.
        new VariantTask(variantId).run();
    }

    public static void removeForcedVariant(long variantId) {
        whenReady(() -> manager.getExperimentManager().removeOverride(variantId));
    }

    public static void clearForcedVariants() {
        whenReady(() -> manager.getExperimentManager().clearOverrides());
    }
}
