/*
 * Ties view tracking to the app. Activities, dialogs, popups and fragments each get a tracked tree
 * of view binders, stored in entries under their owner and rebuilt whenever the enrolled
 * experiments change. The constructor wires the dashboard connector, the image loader and the
 * experiment manager to this object, registers the editable view properties and their hooks, and
 * attaches to a lifecycle tracker if one already exists. Lifecycle events add, start, stop and
 * remove entries, and each change asks the reporter for a new report. Binders are kept per view in
 * a weak map, so a view keeps its overrides for as long as it lives.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the view-tracking state of the app's activities, fragments, dialogs and popups.
 */
public class ViewTrackingManager implements ActivityHost, BindingFactory, DataListener, ImageRequestListener {
    static final String TAG = ViewTrackingManager.class.getSimpleName();

    final ActivityTracker tracker;
    final ExperimentManager experimentManager;
    /**
     * When on, an activity counts as enabled only once explicitlyEnabled holds TRUE for it; when
     * off, any tracked activity is enabled.
     */
    final boolean filterEnabled;
    /**
     * Weak keys, so an activity or fragment that is garbage-collected drops out of this map by
     * itself.
     */
    final Map<Object, Boolean> explicitlyEnabled = new WeakHashMap<Object, Boolean>();
    /**
     * The tracked trees, keyed by their owner: an activity, the sender of a dialog or popup, or a
     * view root.
     */
    final WeakableCache<Object> entries = new WeakableCache<Object>(true);
    final ObjectCaches objectCaches = new ObjectCaches();
    final ImageListener reporter;
    final Context context = new Context();
    final EventValues eventValues = new EventValues();
    final Callbacks callbacks = new Callbacks();
    private final ActivityLifecycleListener resumeListener = new ActivityLifecycleListener(this);
    private final ViewActionRegistry actionRegistry = new ViewActionRegistry();
    private final ValueSetter valueSetter = new ValueSetter(this);
    /**
     * Weak keys let binders go with their views; while a view lives, createBinder hands back the
     * same binder.
     */
    private final Map<View, ChildNode> binders = new WeakHashMap<View, ChildNode>();
    private final ObjectEventListener objectEvents = new ObjectEventListener(this);
    private final ImageLoader imageLoader;
    /**
     * Assigned from outside this class; request reads it on the tracker's queue, so it must be set
     * before any dashboard image is requested, or the post fails.
     */
    ServerClient serverClient;
    /**
     * The last resumed activity's entry, or null when that activity is not tracked; only
     * applyEntry sets it.
     */
    ActivityEntry resumedEntry;
    int windowFlags;

    public ViewTrackingManager(ClassLoader classLoader, Properties options, DashboardConnector connector,
                               ClientConfig config, ExperimentManager experimentManager,
                               ActivityTracker activityTracker, ImageLoader imageLoader, boolean filterEnabled) {
        this.tracker = activityTracker;
        this.experimentManager = experimentManager;
        this.filterEnabled = filterEnabled;
        this.imageLoader = imageLoader;
        // The reporter gets its image compressor on a handle taken from the tracker and schedules
        // its work through the config's task factory.
        this.reporter = new ImageListener(this, new ImageCompressor(tracker.newHandle()), config.getTaskFactory());
        // Without a connector there is no dashboard, so neither the config callbacks nor the
        // image-loader events are routed to this object.
        if (connector != null) {
            connector.setHandler(new ConfigCallbacks(this));
            imageLoader.setListener(this);
        }
        // From here on, enrolment changes reach onResultsChanged.
        experimentManager.addListener(this);
        actionRegistry.setListener(this);
        // The checked-state, auto-complete and search-view bindings go into the registry before
        // registerProperties adds the general properties.
        CheckedStateBinder.bindCheckedState(actionRegistry);
        AutoCompleteBindings.register(actionRegistry);
        SearchViewCompat.applyCompat(actionRegistry);
        registerProperties(imageLoader);
        // Dialog and popup windows report to this object through a ViewEventListener built on it.
        new DialogWindowHooks(activityTracker, config).addListener(new ViewEventListener(this));
        try {
            // Item clicks in every AdapterView are routed to an AdapterClickHandler that tracks
            // them against the entries; if the method cannot be found, no hook is set and the
            // error is logged.
            MethodHooks.registerFallback(AdapterView.class.getMethod("performItemClick", View.class, int.class, long.class),
                    new AdapterClickHandler(new AdapterTracker(entries, tracker)));
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "", e);
        }
        // A lifecycle tracker that already exists is attached now; one created later needs its own
        // attach call.
        if (Apptimize.lifecycleTracker != null) {
            attach(Apptimize.lifecycleTracker);
        }
    }

    // the view properties beside the special cases above; the drawable ones are named by the image loader's names
    private void registerProperties(ImageLoader imageLoader) {
        // The loader's resources feed the density converters used for minHeight and lineHeight.
        Resources res = imageLoader.getResources();
        // registerAndHook is used for every property with a named setter; the two gravity entries
        // use register with the TextViewGravity accessors instead.
        actionRegistry.registerAndHook(PropertyFactory.create("text", ActionType.TEXT, new StringCharSequenceConverter(),
                MethodSpec.of(TextView.class, CharSequence.class, "setText")));
        actionRegistry.register(PropertyFactory.create("horizontalGravity", ActionType.INT, new IntValueReader(),
                TextViewGravity.horizontal));
        actionRegistry.register(PropertyFactory.create("verticalGravity", ActionType.INT, new IntValueReader(),
                TextViewGravity.vertical));
        // The raw cast lets the int setter fit a spec whose value type is Number.
        actionRegistry.registerAndHook(PropertyFactory.create("minHeight", ActionType.INT, DensityConverter.fromDensity(res),
                MethodSpec.<Number, View>of(View.class, (Class) int.class, "setMinimumHeight")));
        actionRegistry.registerAndHook(PropertyFactory.create("lineHeight", ActionType.INT, DensityConverter.fromScaledDensity(res),
                MethodSpec.<Number, TextView>of(TextView.class, (Class) int.class, "setLineHeight")));
        actionRegistry.registerAndHook(PropertyFactory.create("ellipsize", ActionType.INT,
                new EnumOrdinalConverter<TextUtils.TruncateAt>(TextUtils.TruncateAt.class),
                MethodSpec.of(TextView.class, TextUtils.TruncateAt.class, "setEllipsize")));
        // Each image property builds its converter and its adapter from two separate loader
        // requests.
        actionRegistry.registerAndHook(PropertyFactory.create(DefaultKeywordSet.defaultKeys[0], ActionType.IMAGE,
                ConverterFactory.create(imageLoader.createRequest()), new ViewPropertyAdapter<View>(imageLoader.createRequest(),
                        MethodSpec.of(View.class, Drawable.class, "setBackground"))));
        actionRegistry.registerAndHook(PropertyFactory.create(DefaultKeywordSet.defaultKeys[1], ActionType.IMAGE,
                ConverterFactory.create(imageLoader.createRequest()), new ViewPropertyAdapter<ImageView>(imageLoader.createRequest(),
                        new ImageDrawable())));
    }

    /** Follows the activities of the source; ActivityTracker learns the resumed one. */
    void attach(LifecycleSource source) {
        // Activity events reach this object through ViewTrackingActivityListener, and fragment
        // events through FragmentEvents.
        source.addListener(new ViewTrackingActivityListener(this));
        source.addFragmentListener(new FragmentEvents());
    }

    /**
     * The tracker learns of the resume at once, while the tree work is posted to run later through
     * the tracker.
     */
    void onResumed(Activity activity) {
        tracker.onResume(activity);
        tracker.post(new ActivityResumeTask(this, activity));
    }

    void onPaused(Activity activity) {
        tracker.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Delegates to the resume listener, which was built with this object.
        resumeListener.onActivityResumed(activity);
    }

    // a new state for every tracked tree, bound again, and reported
    @Override
    public void handleActivity(Activity activity) {
        // Every entry gets a new state, including entries for dialogs and fragments, and then its
        // root is rebuilt.
        for (ActivityEntry entry : entries.values()) {
            entry.state = newState(activity);
            entry.root.rebuild();
        }
        // One report request after all trees are rebuilt, not one per entry.
        reporter.requestUpdate();
    }

    boolean isActivityEnabled(Activity activity) {
        // Example: with filtering on, a tracked activity whose flag was never set (null) or was
        // set FALSE is not enabled; Boolean.TRUE.equals also handles the null.
        return getActivityEntry(activity) != null
                && (!filterEnabled || Boolean.TRUE.equals(explicitlyEnabled.get(activity)));
    }

    ActivityEntry getActivityEntry(Activity activity) {
        return entries.getValue(activity);
    }

    // the resumed activity's entry (null when it is not tracked) and window flags, for the reporter
    void applyEntry(ActivityEntry entry, int windowFlags) {
        resumedEntry = entry;
        this.windowFlags = windowFlags;
        reporter.requestUpdate();
    }

    // the enrolled visual changes, for the root of a tree
    NodeState newState(Activity activity) {
        // The activity is not read, so every tree gets the same enrolled experiments.
        return NodeState.of(experimentManager.getExperiments(), valueSetter);
    }

    /**
     * Replaces any entry already held under the key, then calls dispatchStart on every node of the
     * new tree; each node is cast to ChildNode.
     */
    private ActivityEntry track(Object key, View root, Activity activity) {
        ActivityEntry entry = new ActivityEntry(this, root, 0, newState(activity));
        entries.putValue(key, entry);
        for (TreeNode node : entry.nodes()) {
            ((ChildNode) node).dispatchStart();
        }
        return entry;
    }

    void onWindowShown(ValueHolder sender, View view) {
        // A dialog or popup is keyed by its sender, and its tree is built with no activity.
        track(sender, view, null);
        reporter.requestUpdate();
    }

    void onWindowGone(ValueHolder sender) {
        // The report is requested even when the sender had no tree.
        entries.remove(sender);
        reporter.requestUpdate();
    }

    void onActivityStarted(Activity activity) {
        // The enabled flag is recorded before the tree is built, so isActivityEnabled gives the
        // right answer as soon as the entry exists.
        if (filterEnabled) {
            explicitlyEnabled.put(activity, DeviceInfo.isExplicitlyEnabled(activity));
        }
        // The whole window, from the decor view down, becomes the activity's tree.
        track(activity, activity.getWindow().getDecorView(), activity);
    }

    void onActivityStopped(Activity activity) {
        // Nodes are stopped but the entry stays until onActivityDestroyed removes it; a later
        // start replaces it with a new tree.
        ActivityEntry entry = getActivityEntry(activity);
        if (entry != null) {
            for (TreeNode node : entry.nodes()) {
                ((ChildNode) node).dispatchStop();
            }
        }
    }

    void onActivityDestroyed(Activity activity) {
        entries.remove(activity);
    }

    ActivityEntry newViewEntry(Object fragment, View root, Integer position) {
        // Builds the tree of a fragment or adapter view: a null position becomes index 0, and the
        // state is built with no activity.
        return new ViewEntry(this, root, position == null ? 0 : position, newState(null));
    }

    void setViewEntry(ActivityEntry entry, View root) {
        // A null entry removes the tree kept under this root; otherwise the entry is stored,
        // replacing any earlier one.
        if (entry == null) {
            entries.remove(root);
        } else {
            entries.putValue(root, entry);
        }
    }

    void markNotEnabled(Object fragment, Integer position) {
        // Stores FALSE, so with filtering on the object stays disabled even if it was TRUE before;
        // the position is not read.
        explicitlyEnabled.put(fragment, Boolean.FALSE);
    }

    @Override
    public ViewActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    @Override
    public ActivityTracker getActivityTracker() {
        return tracker;
    }

    @Override
    public ValueSetter getValueSetter() {
        return valueSetter;
    }

    // the root of another tracked tree is not bound in this one
    @Override
    public boolean isBindable(View view) {
        return entries.getValue(view) == null;
    }

    // a view keeps its binder (and the overrides it holds) while it lives; its children are bound again
    @Override
    public ChildNode createBinder(View view, TreeNode parent, int index) {
        // A view seen for the first time gets its binder built once, here; a known view's binder
        // is attached under its new parent and index, and only its children are reconciled.
        ChildNode binder = binders.get(view);
        if (binder == null) {
            binder = new ViewBinder(view, parent, index, this);
            binders.put(view, binder);
            binder.rebuild();
        } else {
            binder.rebind(parent, index);
            binder.reconcileChildren();
        }
        return binder;
    }

    @Override
    public void trackMethod(Object view, PropertyFactory<?, ?, ?> handler, Method method) {
        // Only a view that already has a binder records the call; others are ignored.
        ChildNode binder = binders.get(view);
        if (binder != null) {
            binder.trackMethod(handler, method);
        }
    }

    void postUpdate() {
        // Hands an ActivityCallback for this object to the tracker, which runs it with the current
        // activity.
        tracker.runWithActivity(new ActivityCallback(this));
    }

    // a new enrolment: the trees take the new state, and the report follows the set's styles
    @Override
    public void onResultsChanged(ExperimentSnapshot snapshot, RefreshResult result) {
        postUpdate();
        // A null snapshot still triggers the tree update, but no style work.
        ExperimentBase set = snapshot == null ? null : snapshot.getExperiment().getExperiment();
        // Only a set that is an ActionFactory has styles to collect; the walk gathers them into a
        // list that a queued StylesUpdateTask receives together with the set's version.
        if (set instanceof ActionFactory) {
            List<Object> styles = new ArrayList<>();
            ScopedStack.walk((Predicate) set, new StyleCollector((ActionFactory) set, styles));
            tracker.enqueue(new StylesUpdateTask(this, set.getVersion(), styles));
        }
    }

    // an image only the dashboard holds: asked of the server it works through, and its answer handed to the loader
    @Override
    public void request(URI uri) {
        // The reply is read right after postJson returns; running on the tracker's queue keeps
        // that wait off the caller's thread.
        tracker.enqueue(() -> {
            ImageListener.JsonReply reply = new ImageListener.JsonReply();
            try {
                // Posts a JSON body with a single uri field to the server's /image path; a JSON
                // error is logged and leaves reply.result null.
                serverClient.postJson(serverClient.settings.url + "/image", new JSONObject().put("uri", uri.toString()).toString(), reply);
            } catch (JSONException e) {
                Logger.warning(TAG, "", e);
            }
            // Nothing reaches the loader when no result came back.
            if (reply.result != null) {
                imageLoader.onDataLoaded(reply.result);
            }
        });
    }

    /** Tracked objects by identity. */
    static final class ObjectCaches {
        private final Map<Object, TrackedObject> objects = new WeakHashMap<Object, TrackedObject>();

        /**
         * Null for an object that was never registered or has already been collected.
         */
        synchronized TrackedObject lookup(Object object) {
            return objects.get(object);
        }

        synchronized void register(Object object) {
            // Adds a record only once per object; registering again keeps the existing record and
            // its last action.
            if (!objects.containsKey(object)) {
                objects.put(object, new TrackedObject());
            }
        }
    }

    /** The event definitions the dashboard sent. */
    static final class Context {
        void update(JSONObject events) {
        }
    }

    /** The values views report: the variant id of an applied change counts as its run, a trigger's value as an event. */
    final class EventValues {
        void set(long value) {
            experimentManager.activateExperiment(value);
        }

        void set(String value) {
            experimentManager.trackNamedEvent(value);
        }
    }

    /** The visual-change state of the resumed activity: its start triggers fire as a view's do. */
    final class Callbacks {
        void dispatch(NodeState state) {
            // Fires only triggers whose type equals one fixed entry of ViewBinder.strings, handing
            // their values to the value setter; other triggers are skipped.
            for (Trigger trigger : state.getTriggers()) {
                if (trigger.getType().equals(ViewBinder.strings[22])) {
                    valueSetter.setStringValue(trigger.getValue());
                }
            }
        }
    }

    /** The image of an ImageView, whose getter is not named after its setter. */
    static final class ImageDrawable extends MethodSpec<Drawable, ImageView> {
        ImageDrawable() {
            super(ImageView.class, Drawable.class, "setImageDrawable");
        }

        @Override
        public Drawable readValue(ImageView view) {
            return view.getDrawable();
        }
    }

    /** Fragments (reported only through the device's hooking module): each one's views become a tracked tree. */
    final class FragmentEvents implements FragmentLifecycleListener {
        public void onStart(Object fragment) {
            // Each callback forwards the fragment with its own code: 0 from onStart, 1 from
            // onResume, 2 from onPause.
            objectEvents.onObjectEvent(fragment, 0);
        }

        public void onResume(Object fragment) {
            objectEvents.onObjectEvent(fragment, 1);
        }

        public void onActivityCreated(Object fragment, Activity activity) {
        }

        public void onPause(Object fragment) {
            objectEvents.onObjectEvent(fragment, 2);
        }

        public void onViewCreated(Object fragment, View view) {
            // The fragment's tree is built later through a FragmentRefreshTask posted to the
            // tracker, not inside this callback.
            tracker.post(new FragmentRefreshTask(ViewTrackingManager.this, fragment, view, null));
        }
    }
}
