package com.apptimize;

class IdentityMatcher extends ScopedStack<Element, Element> {

    public IdentityMatcher() {
        super(Element.class, null);
    }

    @Override
    protected Element evaluate(Element input) {
        return input;
    }
}
