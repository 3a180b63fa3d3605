/*
 * Matches a predicate when any of its children matches the wrapped settings, returning on the
 * first hit.
 */
package com.apptimize;

public class AnyChildMatcher extends TypedVisitorAdapter {

    private final ProjectSettings child;

    public AnyChildMatcher(ProjectSettings child) {
        this.child = child;
    }

    @Override
    public boolean matches(Predicate t) {
        // While ScopedStack.active is set, only the first child is tried.
        boolean stop = ScopedStack.active;
        for (Predicate c : t.getChildren()) {
            if (c.matches(child)) {
                return true;
            }
            if (stop) {
                break;
            }
        }
        return false;
    }
}
