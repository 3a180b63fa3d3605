/*
 * Binds one view in a tree of child nodes to resolved state. The view is held weakly, and its
 * state comes from narrowing the parent node's state with a selector for this view. Click actions
 * and triggers from that state go to a ValueSetter, and stored property overrides are written back
 * onto the view wherever its current value differs. trackMethod reacts to tracked property calls
 * by scheduling a reapply and recomputing the state. snapshot turns the view, its actions with
 * their values and its children into JSON, and the tree is kept in step through rebuild,
 * reconcileChildren and refreshChildren.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder implements ChildNode {
    final static String TAG = ViewBinder.class.getSimpleName();
    /**
     * Filled once when the class loads; the rest of the class reads its log messages and JSON keys
     * from it by index.
     */
    static final String[] strings;

    // string table, each entry xor-encoded
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each entry is decoded on its own, so an index into strings matches the same position in
        // the table.
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            // The mask depends only on the character's index modulo 5, so the five masks repeat in
            // a cycle; XOR with the same mask again gives back the input.
            switch (n % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private final BindingFactory factory;
    /**
     * Id of the most recently applied state, set as the last step of applyState.
     */
    private Integer lastId;
    private final ActivityTracker tracker;
    final ViewActionRegistry snapshotter;
    private final WeakReference<View> viewRef;
    /**
     * Set by freeze and never cleared here. It stops rebind from replacing source and index, and
     * makes refreshChildren ignore calls that don't come from a parent change.
     */
    private boolean frozen = false;

    // actions to apply
    NodeState current;
    // values to check
    Map<PropertyFactory<?, ?, ?>, Object> values;
    private final ValueSetter dispatcher;
    /**
     * Position of this view among its parent's children, as given by createChildren; buildSelector
     * uses it to build this view's selector.
     */
    private Integer index;
    private List<ChildNode> children;
    private List<Trigger> triggers = new ArrayList<>();

    /**
     * The parent node; computeState resolves its state for this view, and getSelectors puts its
     * selectors before this view's own.
     */
    private TreeNode source;

    /**
     * True while applyOverrides writes values, so trackMethod ignores the property calls those
     * writes cause.
     */
    boolean updating = false;
    /**
     * Properties whose trackMethod handling is under way, so a nested call for the same property
     * is dropped instead of recursing.
     */
    private Set<PropertyFactory<?, ?, ?>> pending = new HashSet<>();

    /**
     * The view is held through a WeakReference, so most methods first check whether it was
     * collected and then fall back to an empty result. Children start empty until rebuild or
     * reconcileChildren creates them.
     */
    public ViewBinder(View view, TreeNode source, Integer index, BindingFactory factory) {
        viewRef = new WeakReference<>(view);
        this.source = source;
        this.index = index;
        values = new HashMap<>();
        this.factory = factory;
        snapshotter = factory.getActionRegistry();
        tracker = factory.getActivityTracker();
        dispatcher = factory.getValueSetter();
        children = new ArrayList<>();
        current = NodeState.empty();
    }

    @Override
    public void rebuild() {
        // The state is updated before the children are recreated, so applyState sends update to
        // the existing children, not the new ones.
        update();
        children = createChildren();
    }

    @Override
    public void rebind(TreeNode source, Integer index) {
        // While frozen, the node keeps its old source and index but still recomputes its state.
        if (!frozen) {
            this.source = source;
            this.index = index;
        }
        update();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private NodeState computeState() {
        View view = viewRef.get();
        // A collected view yields an empty state, which applyState skips when the current state is
        // also empty.
        if (view == null) {
            return NodeState.empty();
        }
        // The parent's state is narrowed by this view's selector, and the StateBuilder gets the
        // action registry, the view and the overrides map.
        return source.getState().resolve(buildSelector(view), new StateBuilder(snapshotter, view, values));
    }

    @Override
    public void update() {
        applyState(computeState());
    }

    private void applyState(NodeState state) {
        // Work is skipped only when both the old and the new state are empty; going from a
        // nonempty state to an empty one still replaces the actions and triggers.
        if (this.current.isEmpty() && state.isEmpty()) {
            return;
        }

        // The traced count belongs to the previous state, because current has not been replaced
        // yet.
        TraceLog.trace(strings[5] + index + strings[4] + this.current.getActions().size(), viewRef.get());

        this.current = state;

        // Children are updated after current is replaced, so when they resolve they see this
        // node's new state through getState.
        for (ChildNode child : children) {
            child.update();
        }

        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<Action> it = this.current.getActions().iterator(); it.hasNext(); ) {
            final Action action = it.next();
            TraceLog.trace(strings[3], action);
            // The loop requires every action to be a ClickAction, and each value is sent to the
            // dispatcher as a string, in list order.
            dispatcher.setStringValue(String.valueOf(((ClickAction) action).getValue()));
        }

        // Triggers are replaced before the listener is posted, so dispatchStart and dispatchStop
        // read the new list.
        triggers = this.current.getTriggers();
        attachListener();

        this.lastId = state.getId();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return snapshot();
    }

    protected List<ChildNode> createChildren() {
        final List<ChildNode> ret = new ArrayList<>();
        final View view = viewRef.get();

        // Only a ViewGroup gets children, and only for child views the factory accepts. The index
        // passed on is the child's position in the group, so skipped views leave gaps: if only
        // children 0 and 2 can be bound, their binders get indexes 0 and 2.
        if (view == null) {
            // we were garbage collected. so we don't have our child snapshots
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0, childCount = group.getChildCount(); i < childCount; i++) {
                if (factory.isBindable(group.getChildAt(i))) {
                    ret.add(factory.createBinder(group.getChildAt(i), this, i));
                }
            }
        }

        return ret;
    }

    @Override
    public void reconcileChildren() {
        // The old list is kept because refreshChildren is sent to the old children, while nodes is
        // filled from the new ones. Any old child that is missing from nodes then clears its
        // overrides, unless it is frozen.
        final List<ChildNode> children = this.children;

        this.children = createChildren();
        {
            final Set<TreeNode> nodes = new HashSet<>();
            collectChildren(nodes);
            for (ChildNode child : children) {
                child.refreshChildren(false, nodes);
            }
        }
    }

    @Override
    public void collectChildren(final Set<TreeNode> nodes) {
        // Depth first: each child is added before its descendants, so nodes ends up holding every
        // node below this one but not this node itself.
        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<ChildNode> it = children.iterator(); it.hasNext(); ) {
            final ChildNode child = it.next();
            nodes.add(child);
            child.collectChildren(nodes);
        }
    }

    private JSONObject snapshot() throws JSONException {
        // The tracker's verifyRunning is called before the view is read.
        tracker.verifyRunning();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject obj = describeView(view);
        JSONArray actions = snapshotter.collectActions(view);

        applyValues(view, actions);

        // An empty action list is only logged; the snapshot is still built and returned.
        if (actions.length() == 0) {
            Logger.verboseTagged(TAG, strings[19] + view.getClass().getName());
        }

        JSONArray childObjects = new JSONArray();
        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<ChildNode> it = children.iterator(); it.hasNext(); ) {
            final TreeNode child = it.next();
            // Each child snapshot is built recursively through that child's toJson.
            childObjects.put(child.toJson());
        }

        obj.put(strings[21], childObjects);
        obj.put(strings[20], actions);
        return obj;
    }

    // fill in each action with the stored override if there is one, else with the action's own entry
    private void applyValues(View view, JSONArray actions) throws JSONException {
        for (int i = 0, length = actions.length(); i < length; i++) {
            final JSONObject action = actions.getJSONObject(i);
            // containsKey is checked rather than the result of get, so a stored null override
            // still takes the place of the action's own entry.
            final PropertyFactory<?, ?, ?> handler = snapshotter.findHandler(view, action.getString(strings[2]));

            final Object value;
            if (values.containsKey(handler)) {
                value = values.get(handler);
            } else {
                value = action.get(strings[1]);
            }
            action.put(strings[0], value);
        }
    }

    @Override
    public NodeState getState() {
        return current;
    }

    @Override
    public List<ViewSelector> getSelectors() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // This view's selector is added after the parent's selectors, in the list the parent
        // returned.
        List<ViewSelector> selectors = source.getSelectors();
        selectors.add(buildSelector(view));
        return selectors;
    }

    protected ViewSelector buildSelector(View view) {
        return DescriptorCache.getDescriptor(view.getClass(), strings[25], index);
    }

    private JSONObject describeView(View view) throws JSONException {
        // Left and top are shifted by the offset from CacheFlags, while width and height are taken
        // unchanged from the view.
        final Point offset = CacheFlags.getOffset(view);
        final JSONObject _this = new JSONObject();
        _this.put(strings[6], view.getLeft() + offset.x);
        _this.put(strings[7], view.getClass().getName());
        _this.put(strings[13], ViewSelector.toJsonArray(getSelectors()));
        _this.put(strings[12], getClickActions(view));
        _this.put(strings[8], wrapView(view));
        _this.put(strings[14], view.getWidth());
        _this.put(strings[11], view.getTop() + offset.y);
        _this.put(strings[10], view.getHeight());
        _this.put(strings[15], CacheFlags.getFlags(view));

        // The clipping flag is added only for a ViewGroup on API level 18 (JELLY_BEAN_MR2) or
        // later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _this.put(strings[9], ViewGroups.clipsChildren((ViewGroup) view));
        }

        return _this;
    }

    private JSONObject wrapView(View view) {
        return new ViewJsonObject(this, view);
    }

    protected JSONArray getClickActions(View view) {
        JSONArray ret = new JSONArray();
        // Only a clickable view gets an entry; otherwise the array stays empty.
        if (view.isClickable()) {
            ret.put(strings[24]);
        }
        return ret;
    }


    @Override
    public void refreshChildren(boolean parentChange, Set<TreeNode> nodes) {
        // A frozen node ignores a refresh unless it comes from a parent change, and this node
        // always passes false to its children.
        if (frozen && !parentChange)
            return;

        // Overrides are cleared only when this node is not in the set of current nodes.
        if (!nodes.contains(this)) {
            clearOverrides();
        }
        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<ChildNode> it = children.iterator(); it.hasNext(); ) {
            final TreeNode node = it.next();
            node.refreshChildren(false, nodes);
        }
    }

    private void clearOverrides() {
        // An empty processed set means no property is skipped, so every stored override is checked
        // and written wherever the view's value differs.
        applyOverrides(Collections.<PropertyFactory>emptySet());
    }

    private void applyOverrides(Collection<PropertyFactory> processed) {
        tracker.checkThread();

        View view = viewRef.get();
        if (view == null)
            return;

        // The earlier flag is restored in finally rather than reset to false, so a nested call
        // keeps the outer call's state, and the early return still restores it.
        boolean previously = updating;
        updating = true;
        try {
            if (values.isEmpty()) {
                return;
            }

            for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<Map.Entry<PropertyFactory<?, ?, ?>, Object>> it = values.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<PropertyFactory<?, ?, ?>, Object> entry = it.next();
                PropertyFactory handler = entry.getKey();
                if (processed.contains(handler))
                    continue;

                // If the read fails, changed stays true and the stored value is written anyway
                // after the warning.
                boolean changed = true;
                try {
                    Object value = handler.read(view);
                    changed = !(JsonConverter.areEqual(value, entry.getValue()));
                } catch (HookException e) {
                    Logger.warning(TAG, strings[18] + handler.getName(), e);
                } catch (JSONException e) {
                    Logger.warning(TAG, strings[17] + handler.getName(), e);
                }
                if (changed) {
                    handler.write(view, entry.getValue());
                }
            }
        } finally {
            updating = previously;
        }
    }

    private void applyValue(PropertyFactory<?, ?, ?> handler) {
        // Must run on the main thread. The write itself is not done here; it is posted through the
        // tracker as an ApplyValueTask, and only for a property that has a stored override.
        if (!DeviceInfo.isMainThread()) {
            throw new IllegalStateException(strings[23]);
        }

        if (!values.containsKey(handler)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        tracker.post(new ApplyValueTask(this, handler, view));
    }


    private void attachListener() {
        final View view = viewRef.get();
        if (view == null)
            return;
        // The listener is attached in a task posted to the view rather than directly.
        tracker.postToView(view, new AttachListenerRunnable(this, view));
    }

    @Override
    public void trackMethod(PropertyFactory<?, ?, ?> handler, Method method) {
        // skip calls made while overrides are being written, and repeated calls for the same property
        if (updating || pending.contains(handler)) {
            return;
        }

        // The handler stays in pending until update returns, so a call for the same property
        // caused by applyValue or update is ignored; finally removes it even if something throws.
        try {
            pending.add(handler);

            if (Config.enabled) {
                // Method tracking happens only when Config.enabled is set; the value is reapplied
                // and the state updated either way.
                MethodTracker.track(handler, method);
            }

            applyValue(handler);
            update();
        } finally {
            pending.remove(handler);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchStart() {
        // Only triggers of one type are sent when dispatching starts, and dispatchStop sends those
        // of another type; both read the triggers of the last applied state.
        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<Trigger> it = triggers.iterator(); it.hasNext(); ) {
            final Trigger trigger = it.next();
            if (trigger.getType().equals(strings[22])) {
                dispatcher.setStringValue(trigger.getValue());
            }
        }
    }

    @Override
    public void dispatchStop() {
        for (@SuppressWarnings({"ForLoopReplaceableByForEach"}) Iterator<Trigger> it = triggers.iterator(); it.hasNext(); ) {
            final Trigger trigger = it.next();
            if (trigger.getType().equals(strings[16])) {
                dispatcher.setStringValue(trigger.getValue());
            }
        }
    }

    // entry point to applyOverrides for helper classes in this package
    static void applyOverrides(ViewBinder node, Collection<PropertyFactory> processed) {
        node.applyOverrides(processed);
    }

}
