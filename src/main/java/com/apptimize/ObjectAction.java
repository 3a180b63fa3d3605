/*
 * A keyed action built from the same arguments as KeyedAction, reporting ApptimizeVar.BOOLEAN as
 * its type.
 */
package com.apptimize;

class ObjectAction extends KeyedAction {
    ObjectAction(String key, Object value, boolean useDefault, RuleSource rules, RuleContext context) {
        super(key, value, useDefault, rules, context);
    }

    @Override
    public String getType() {
        return ApptimizeVar.BOOLEAN;
    }
}
