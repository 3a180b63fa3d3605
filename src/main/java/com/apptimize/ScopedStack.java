package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Visits a tree keeping one value per scope: nodes of the given type get their own value,
// other nodes inherit the enclosing one.
abstract class ScopedStack<T, R> extends TypedVisitorAdapter {
    static boolean active;

    private final Class<T> nodeType;
    private final List<R> values = new ArrayList<>();

    ScopedStack(Class<T> nodeType, R initial) {
        this.nodeType = nodeType;
        values.add(initial);
    }

    protected abstract R evaluate(T node);

    R peek() {
        return values.get(values.size() - 1);
    }

    @Override
    public boolean matches(Predicate node) {
        values.add(nodeType.isInstance(node) ? evaluate(nodeType.cast(node)) : peek());
        for (Predicate child : node.getChildren()) {
            child.matches(this);
        }
        values.remove(values.size() - 1);
        return true;
    }
}
