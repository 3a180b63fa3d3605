/*
 * A keyed action whose value is an Integer and whose reported type is ApptimizeVar.INTEGER.
 */
package com.apptimize;

class IntAction extends KeyedAction {
    IntAction(String key, Integer value, boolean useDefault, RuleSource rules, RuleContext context) {
        super(key, value, useDefault, rules, context);
    }

    @Override
    public String getType() {
        return ApptimizeVar.INTEGER;
    }
}
