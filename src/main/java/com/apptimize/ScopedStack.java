/*
 * Keeps a stack of per-scope values while a Predicate tree is walked, either on its own through
 * matches or in step with other stacks and a ProjectSettings visitor through walk. enter pushes a
 * value and leave pops it, so the stack holds one entry per open scope plus the initial one, and
 * peek answers for the innermost scope.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Visits a tree keeping one value per scope: nodes of the given type get their own value,
// other nodes inherit the enclosing one.
abstract class ScopedStack<T, R> extends TypedVisitorAdapter {
    static boolean active;

    private final Class<T> nodeType;
    /**
     * The bottom entry is the initial value, which balanced enter and leave pairs never pop, so
     * peek always has an entry to return.
     */
    private final List<R> values = new ArrayList<>();

    ScopedStack(Class<T> nodeType, R initial) {
        this.nodeType = nodeType;
        values.add(initial);
    }

    /**
     * Called once per matching node on entry; the result stays on top until that node's subtree is
     * done.
     */
    protected abstract R evaluate(T node);

    R peek() {
        return values.get(values.size() - 1);
    }

    void enter(Predicate node) {
        // isInstance also accepts subclasses and implementations of the node type. Example: with
        // SnapshotSource as type, a plain node between two holders repeats the outer holder's
        // value.
        values.add(nodeType.isInstance(node) ? evaluate(nodeType.cast(node)) : peek());
    }

    void leave() {
        values.remove(values.size() - 1);
    }

    @Override
    public boolean matches(Predicate node) {
        // Each child calls back into this matches, so the push, recurse and pop happen through the
        // children's own dispatch; the answer is always true.
        enter(node);
        for (Predicate child : node.getChildren()) {
            child.matches(this);
        }
        leave();
        return true;
    }

    // Walks a tree with several stacks in step: on each node they enter in the given order, the visitor sees
    // the node, its children are walked, and the stacks leave in reverse order.
    static void walk(Predicate node, ProjectSettings visitor, ScopedStack<?, ?>... stacks) {
        // Example with stacks A then B: enter A, enter B, visit the node, walk the children, leave
        // B, leave A.
        for (ScopedStack<?, ?> stack : stacks) {
            stack.enter(node);
        }
        node.matches(visitor);
        for (Predicate child : node.getChildren()) {
            walk(child, visitor, stacks);
        }
        for (int i = stacks.length - 1; i >= 0; i--) {
            stacks[i].leave();
        }
    }
}
