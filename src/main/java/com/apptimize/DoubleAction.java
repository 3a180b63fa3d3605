/*
 * A KeyedAction holding a Double; it differs only in reporting the double type.
 */
package com.apptimize;

class DoubleAction extends KeyedAction {
    DoubleAction(String key, Double value, boolean useDefault, RuleSource rules, RuleContext context) {
        super(key, value, useDefault, rules, context);
    }

    @Override
    public String getType() {
        return ApptimizeVar.DOUBLE;
    }
}
