/*
 * Scoped stack over actions that evaluates each action to itself; it is built with Action.class
 * and null.
 */
package com.apptimize;

class IdentityMatcher extends ScopedStack<Action, Action> {

    public IdentityMatcher() {
        super(Action.class, null);
    }

    @Override
    protected Action evaluate(Action input) {
        return input;
    }
}
