/*
 * Base of every action parsed from experiment JSON. fromJson reads the rule source and context,
 * then picks a typed subclass by the type field, and any other type goes to NamedSetting. toJson
 * creates the object and lets subclasses fill it through writeToJson. matches hands the action to
 * a ProjectSettings visitor, which picks its overload for Action.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Action implements Predicate {
    static int stopFlag;
    static int branchFlag;
    static final String TYPE = "type";

    /**
     * Joins the parts with colons and leaves out a null nestedType: ("a", null, "n") gives "a:n",
     * and ("a", "b", "n") gives "a:b:n".
     */
    static String buildKey(String type, String nestedType, String name) {
        return type + ":" + (nestedType == null ? "" : nestedType + ":") + name;
    }

    static String describe(String key) {
        return "'" + key + "'";
    }

    /**
     * Rules and context are parsed before the type check, for every type. getString, getInt,
     * getDouble and getBoolean throw JSONException when the key or value is missing, while a
     * missing use-default flag reads false.
     */
    static Action fromJson(JSONObject json, ClientConfig config) throws JSONException {
        RuleSource rules = RuleSource.fromJson(json, config);
        RuleContext context = RuleContext.fromJson(json, config);
        String type = json.optString(TYPE);
        if (ApptimizeVar.STRING.equals(type))
            return new TextAction(json.getString(KeyedAction.KEY), json.getString(KeyedAction.VALUE),
                    json.optBoolean(KeyedAction.USE_DEFAULT), rules, context);
        if (ApptimizeVar.INTEGER.equals(type))
            return new IntAction(json.getString(KeyedAction.KEY), json.getInt(KeyedAction.VALUE),
                    json.optBoolean(KeyedAction.USE_DEFAULT), rules, context);
        if (ApptimizeVar.DOUBLE.equals(type))
            return new DoubleAction(json.getString(KeyedAction.KEY), json.getDouble(KeyedAction.VALUE),
                    json.optBoolean(KeyedAction.USE_DEFAULT), rules, context);
        if (ApptimizeVar.BOOLEAN.equals(type))
            return new ObjectAction(json.getString(KeyedAction.KEY), json.getBoolean(KeyedAction.VALUE),
                    json.optBoolean(KeyedAction.USE_DEFAULT), rules, context);
        return NamedSetting.fromJson(json, rules, context);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeToJson(json);
        return json;
    }

    /**
     * The base writes nothing, so an Action that does not override this serializes as an empty
     * object.
     */
    protected void writeToJson(JSONObject json) throws JSONException {
    }

    void collectStyles(List styles) {
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }
}
