package com.apptimize;

import android.app.Activity;
import android.view.View;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import org.json.JSONObject;

/**
 * Keeps the view-tracking state of the app's activities, fragments, dialogs and popups.
 */
public class ViewTrackingManager implements ActivityHost, BindingFactory {
    static final String TAG = ViewTrackingManager.class.getSimpleName();

    final ActivityTracker guard;
    final ExperimentManager experimentManager;
    final boolean filterEnabled;
    final Map<Object, Boolean> foregroundMap = new WeakHashMap<Object, Boolean>();
    final WeakableCache<Object> entries = new WeakableCache<Object>(true);
    final ObjectCaches objectCaches = new ObjectCaches();
    final Reporter reporter = new Reporter();
    final Context context = new Context();
    final EventValues eventValues = new EventValues();
    final Callbacks callbacks = new Callbacks();
    private final ActivityLifecycleListener resumeListener = new ActivityLifecycleListener(this);
    private final ViewActionRegistry actionRegistry = new ViewActionRegistry();
    private final ValueSetter valueSetter = new ValueSetter(this);
    private final Map<View, ChildNode> binders = new WeakHashMap<View, ChildNode>();

    public ViewTrackingManager(ClassLoader classLoader, Properties options, DashboardConnector connector,
                               ClientConfig config, ExperimentManager experimentManager,
                               ActivityTracker activityTracker, ImageLoader imageLoader, boolean filterEnabled) {
        this.guard = activityTracker;
        this.experimentManager = experimentManager;
        this.filterEnabled = filterEnabled;
        actionRegistry.setListener(this);
        CheckedStateBinder.bindCheckedState(actionRegistry);
        AutoCompleteBindings.register(actionRegistry);
        SearchViewCompat.applyCompat(actionRegistry);
        new DialogWindowHooks(activityTracker, config).addListener(new ViewEventListener(this));
        if (Apptimize.lifecycleTracker != null) {
            attach(Apptimize.lifecycleTracker);
        }
    }

    /** Follows the activities of the source; ActivityTracker learns the resumed one. */
    void attach(LifecycleSource source) {
        source.addListener(new ViewTrackingActivityListener(this));
    }

    void onResumed(Activity activity) {
        guard.onResume(activity);
        guard.post(new ActivityResumeTask(this, activity));
    }

    void onPaused(Activity activity) {
        guard.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumeListener.onActivityResumed(activity);
    }

    @Override
    public void handleActivity(Activity activity) {
    }

    boolean isActivityEnabled(Activity activity) {
        return getActivityEntry(activity) != null
                && (!filterEnabled || Boolean.TRUE.equals(foregroundMap.get(activity)));
    }

    ActivityEntry getActivityEntry(Activity activity) {
        return entries.getValue(activity);
    }

    void applyEntry(ActivityEntry entry, int windowFlags) {
    }

    ConfigStore2 newState(Activity activity) {
        return ConfigStore2.empty();
    }

    void onWindowShown(ValueHolder sender, View view) {
    }

    void onWindowGone(ValueHolder sender) {
    }

    void onActivityStarted(Activity activity) {
    }

    void onActivityStopped(Activity activity) {
    }

    void onActivityDestroyed(Activity activity) {
        entries.remove(activity);
    }

    ActivityEntry buildRootViewLegacy(Object fragment, View root, Integer position) {
        foregroundMap.put(fragment, Boolean.TRUE);
        return entries.getValue(fragment);
    }

    void pauseTrackingLegacy(ActivityEntry entry, View root) {
        if (entry == null) {
            entries.remove(root);
        } else {
            entries.putValue(root, entry);
        }
    }

    void resumeTrackingLegacy(Object fragment, Integer position) {
        foregroundMap.put(fragment, Boolean.FALSE);
    }

    @Override
    public ViewActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    @Override
    public ActivityTracker getActivityTracker() {
        return guard;
    }

    @Override
    public ValueSetter getValueSetter() {
        return valueSetter;
    }

    @Override
    public boolean isBindable(View view) {
        return true;
    }

    @Override
    public ChildNode createBinder(View view, TreeNode parent, int index) {
        ChildNode binder = new ViewBinder(view, parent, index, this);
        binders.put(view, binder);
        return binder;
    }

    @Override
    public void trackMethod(Object view, PropertyFactory<?, ?, ?> handler, Method method) {
        ChildNode binder = binders.get(view);
        if (binder != null) {
            binder.trackMethod(handler, method);
        }
    }

    void postUpdate() {
    }

    /** Tracked objects by identity. */
    static final class ObjectCaches {
        private final Map<Object, TrackedObject> objects = new WeakHashMap<Object, TrackedObject>();

        synchronized TrackedObject lookup(Object object) {
            return objects.get(object);
        }

        synchronized void register(Object object) {
            if (!objects.containsKey(object)) {
                objects.put(object, new TrackedObject());
            }
        }
    }

    /** The dashboard's view-tree report requests. */
    static final class Reporter {
        void handleConfig(JSONObject config) {
        }

        void reset() {
        }

        void start() {
        }

        void requestUpdate() {
        }
    }

    /** The event definitions the dashboard sent. */
    static final class Context {
        void update(JSONObject events) {
        }
    }

    /** The last value reported by a view trigger or action. */
    static final class EventValues {
        Object value;

        synchronized void set(long value) {
            this.value = value;
        }

        synchronized void set(String value) {
            this.value = value;
        }
    }

    /** The visual-change state of the resumed activity. */
    static final class Callbacks {
        void dispatch(ConfigStore2 state) {
        }
    }
}
