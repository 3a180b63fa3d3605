/*
 * Predicate over a list of filter rules that works by double dispatch: matches hands this record
 * to the ProjectSettings, which performs the actual check.
 */
package com.apptimize;

import java.util.List;

class ConfigVariantRecord implements Predicate {
    private final List<FilterRule> rules;

    ConfigVariantRecord(List<FilterRule> rules) {
        this.rules = rules;
    }

    List<FilterRule> getFilterRules() {
        return rules;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }
}
