/*
 * A TreeNode with lifecycle operations for rebuilding, rebinding, freezing and reconciling its
 * children, and it receives hooked setter calls through trackMethod.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

public interface ChildNode extends TreeNode {
    void rebuild();

    void rebind(TreeNode source, Integer index);

    void freeze();

    void update();

    void reconcileChildren();

    void collectChildren(Set<TreeNode> nodes);

    void trackMethod(PropertyFactory<?, ?, ?> handler, Method method);

    void dispatchStart();

    void dispatchStop();
}
