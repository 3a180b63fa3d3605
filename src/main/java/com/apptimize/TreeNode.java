/*
 * The contract for nodes of a tracked view tree: each node exposes its state, its selector path
 * and its JSON form, and can refresh its children.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface TreeNode {
    NodeState getState();

    List<ViewSelector> getSelectors();

    JSONObject toJson() throws JSONException;

    void refreshChildren(boolean parentChange, Set<TreeNode> nodes);
}
