/*
 * A keyed action that reports the string variable type; the rest of its behaviour comes from
 * KeyedAction.
 */
package com.apptimize;

class TextAction extends KeyedAction {
    TextAction(String key, String value, boolean useDefault, RuleSource rules, RuleContext context) {
        super(key, value, useDefault, rules, context);
    }

    @Override
    public String getType() {
        return ApptimizeVar.STRING;
    }
}
