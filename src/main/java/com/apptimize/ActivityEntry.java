/*
 * Wraps one root view. The constructor asks the ViewTrackingManager for a ChildNode binder, and
 * serialization, child refreshes and node collection all delegate to that binder.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The root of the tracked view tree of an activity, dialog or popup (or, as ViewEntry, of a view) with its state. */
class ActivityEntry implements TreeNode {
    final ViewTrackingManager manager;
    final ChildNode root;
    NodeState state;

    ActivityEntry(ViewTrackingManager manager, View rootView, int index, NodeState state) {
        this.manager = manager;
        // state is assigned before createBinder receives this, so the binder can already read
        // getState. root is still null during that call.
        this.state = state;
        this.root = manager.createBinder(rootView, this, index);
    }

    @Override
    public NodeState getState() {
        return state;
    }

    @Override
    public List<ViewSelector> getSelectors() {
        // A root contributes no selectors; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return root.toJson();
    }

    @Override
    public void refreshChildren(boolean parentChange, Set<TreeNode> nodes) {
        root.refreshChildren(parentChange, nodes);
    }

    // the bound nodes of the tree, root included
    Set<TreeNode> nodes() {
        // Builds a fresh set on each call: root first, then whatever collectChildren adds. Because
        // it is a HashSet, a node reached twice appears once.
        Set<TreeNode> nodes = new HashSet<>();
        nodes.add(root);
        root.collectChildren(nodes);
        return nodes;
    }
}
