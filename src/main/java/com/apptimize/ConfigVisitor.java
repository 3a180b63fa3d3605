/*
 * Visitor base that accepts every Predicate unless a subclass overrides matches.
 */
package com.apptimize;

abstract class ConfigVisitor extends TypedVisitorAdapter {
    @Override
    public boolean matches(Predicate node) {
        return true;
    }
}
