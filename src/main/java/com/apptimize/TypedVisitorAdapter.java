/*
 * Routes all eight typed matches overloads of ProjectSettings into one abstract
 * matches(Predicate), so subclasses write a single check. Each overload casts its argument to
 * Predicate and delegates, so all eight entry points behave the same.
 */
package com.apptimize;

public abstract class TypedVisitorAdapter implements ProjectSettings {

    /**
     * The one method a subclass must implement; all eight overloads end up here.
     */
    public abstract boolean matches(Predicate t);

    @Override
    public boolean matches(ActionFactory w) {
        return matches((Predicate)w);
    }

    @Override
    public boolean matches(Action e) {
        return matches((Predicate)e);
    }

    @Override
    public boolean matches(Group e) {
        return matches((Predicate)e);
    }

    @Override
    public boolean matches(ExperimentConfig e) {
        return matches((Predicate)e);
    }

    @Override
    public boolean matches(ExperimentRecord variant) {
        return matches((Predicate)variant);
    }

    @Override
    public boolean matches(StyleRecord style) {
        return matches((Predicate)style);
    }

    @Override
    public boolean matches(EventDefinition t) {
        return matches((Predicate)t);
    }

    @Override
    public boolean matches(ConfigVariantRecord s) {
        return matches((Predicate)s);
    }

}
