package com.apptimize;

public abstract class TypedVisitorAdapter implements ProjectSettings {

    public abstract boolean matches(Predicate t);

    @Override
    public boolean matches(ActionFactory w) {
        return matches((Predicate)w);
    }

    @Override
    public boolean matches(Element e) {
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
    public boolean matches(EventRecord eventRecord) {
        return matches((Predicate)eventRecord);
    }

    @Override
    public boolean matches(Hex hex) {
        return matches((Predicate)hex);
    }

    @Override
    public boolean matches(Campaign t) {
        return matches((Predicate)t);
    }

    @Override
    public boolean matches(Segment s) {
        return matches((Predicate)s);
    }

}
