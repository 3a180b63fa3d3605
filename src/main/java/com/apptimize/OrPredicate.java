/*
 * Matches a predicate when it matches either of two settings objects; the right one is tried only
 * if the left one fails.
 */
package com.apptimize;

public class OrPredicate extends TypedVisitorAdapter {

    protected ProjectSettings left;
    protected ProjectSettings right;

    public OrPredicate(ProjectSettings left, ProjectSettings right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(Predicate t) {
        return t.matches(left) || t.matches(right);
    }

}
