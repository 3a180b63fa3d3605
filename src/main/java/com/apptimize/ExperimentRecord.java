/*
 * Models one experiment record: two rule sets, a numeric id, an optional parent id, a name, a
 * type, a list of actions and an optional duration. fromJson reads these from a JSON object,
 * filling a fixed name or type when one is missing and mapping a -1 parent id or duration to null;
 * toJson writes them back, leaving out null values, an empty action list, and a name or type equal
 * to a fixed string. The constructor gives the callbacks of each ValueAction clause it receives
 * this record's id as their timestamp. The id also serves as the version, and the actions are
 * exposed as child predicates.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentRecord implements Payload, SnapshotSource, Predicate {

    /**
     * Rules returned by getActiveItems and filtered by toRulesJson and toInvertedRulesJson.
     */
    private RuleSource           sourceRules;
    /**
     * Rules returned by getPendingItems.
     */
    private RuleContext          deviceRules;
    private final long id;
    /**
     * Null when the JSON gave no parent id.
     */
    private final Long parentId;
    private String name;
    private String type;
    private List<Action> items;
    /**
     * Null when the JSON gave no duration.
     */
    private Long duration;

    /**
     * Keys and fixed values for fromJson and toJson, looked up by index.
     */
    private static final String[] encodedStrings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Both rule sets are built from the same JSON object; the id key is required, since getLong
     * throws JSONException when it is missing, while every other field is optional.
     */
    static public ExperimentRecord fromJson(JSONObject json, ClientConfig config) throws JSONException {
        int c = Action.stopFlag;
        RuleSource sourceRules = RuleSource.fromJson(json, config);
        RuleContext deviceRules = RuleContext.fromJson(json, config);
        long id = json.getLong(encodedStrings[10]);
        // optLong returns -1 for an absent or non-numeric value, and -1 is then mapped to null, so
        // a stored -1 can't be told apart from a missing one.
        Long parentId = json.optLong(encodedStrings[15], -1L);
        if (parentId == -1L) {
            parentId = null;
        }
        String name = json.optString(encodedStrings[9]);
        // optString returns an empty string for a missing key, so absent and empty names both fall
        // back to the fixed name.
        if (name == null || "".equals(name)) {
            name = encodedStrings[14];
        }
        String type = json.optString(encodedStrings[16]);
        if (type == null || "".equals(type)) {
            type = encodedStrings[13];
        }
        List<Action> items = new ArrayList<>();
        // Actions from two arrays go into one list, those under the first key ahead of those under
        // the second.
        parseItems(items, json, encodedStrings[12], config);
        parseItems(items, json, encodedStrings[11], config);
        Long duration = json.optLong(encodedStrings[8], -1L);
        if (duration == -1L) {
            duration = null;
        }
        ExperimentRecord record = new ExperimentRecord(sourceRules, deviceRules,
                id, parentId, name, type, items, duration);
        if (Logger.forceLog) {
            c++;
            Action.stopFlag = c;
        }
        return record;
    }

    /**
     * A missing or non-array value under the key adds nothing; each element must be a JSON object
     * or getJSONObject throws.
     */
    private static void parseItems(List<Action> items, JSONObject json, String name, ClientConfig config) throws JSONException {
        final int c = Action.stopFlag;
        final JSONArray array = json.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i != array.length(); i++) {
                items.add(Action.fromJson(array.getJSONObject(i), config));
                if (c != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Stores the given list itself rather than a copy, so changes made through getItems are seen
     * by toJson and getChildren.
     */
    public ExperimentRecord(RuleSource sourceRules,
                            RuleContext deviceRules,
                            long id,
                            Long parentId,
                            String name,
                            String type,
                            List<Action> items,
                            Long duration) {
        final int c = Action.stopFlag;
        this.sourceRules = sourceRules;
        this.deviceRules = deviceRules;
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.type = type;
        this.items = items;
        this.duration = duration;
        // Each ValueAction's clause callbacks are stamped with this record's id as their
        // timestamp.
        for (Action action : items) {
            if (action instanceof ValueAction) {
                ValueAction vAction = (ValueAction) action;
                List<Clause.Callback> callbacks = vAction.getClause().callbacks;
                for (Clause.Callback callback : callbacks) {
                    callback.setTimestamp(id);
                    if (c != 0) {
                        break;
                    }
                }
            }
            if (c != 0) {
                break;
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public Long getParentId() {
        return this.parentId;
    }

    public List<Action> getItems() {
        return this.items;
    }

    /**
     * Active items come from the source rules and pending items from the device rules.
     */
    @Override
    public List<FilterRule> getActiveItems() {
        return this.sourceRules.getAllRules();
    }

    @Override
    public List<FilterRule> getPendingItems() {
        return this.deviceRules.getRules();
    }

    /**
     * The record id doubles as the version.
     */
    @Override
    public Long getVersion() {
        return this.id;
    }

    public long getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public Long getDuration() {
        return this.duration;
    }

    /**
     * Serialises only the active rules that match the target context; toInvertedRulesJson does the
     * same for the ones that don't match.
     */
    @Override
    public JSONArray toRulesJson(SyncContext targetContext) throws JSONException {

        List<FilterRule> activeItems = getActiveItems();
        Set<FilterRule> filtered = FilterRule.filterMatching(activeItems, targetContext);
        JSONArray result = FilterRule.toJsonArrayFor(filtered, targetContext);
        return result;
    }

    @Override
    public JSONArray toInvertedRulesJson(SyncContext targetContext) throws JSONException {

        List<FilterRule> activeItems = getActiveItems();
        Set<FilterRule> filtered = FilterRule.filterNonMatching(activeItems, targetContext);
        JSONArray result = FilterRule.toJsonArrayFor(filtered, targetContext);
        return result;
    }


    @Override
    public boolean matches(ProjectSettings visitor) {
        // Double dispatch: the visitor decides how a record matches.
        return visitor.matches(this);
    }

    @Override
    public List<Predicate> getChildren() {
        // Returns a read-only copy, so callers can't change this record's action list through it.
        return Collections.<Predicate>unmodifiableList(new ArrayList<Predicate>(this.getItems()));
    }

    /**
     * The rule sets write their own keys into the result first; then the id is always written, and
     * the other fields only when present or different from the fixed value.
     */
    public JSONObject toJson() throws JSONException {

        final int c = Action.stopFlag;

        JSONObject result = new JSONObject();

        sourceRules.writeJson(result);
        deviceRules.writeJson(result);
        result.put(encodedStrings[0], id);

        if (parentId != null) {
            result.put(encodedStrings[4], parentId);
        }

        if (!this.name.equals(encodedStrings[7])) {
            result.put(encodedStrings[5], this.name);
        }

        if (!this.type.equals(encodedStrings[3])) {
            result.put(encodedStrings[1], this.type);
        }

        // An empty action list writes no array at all, and fromJson treats a missing array as
        // empty.
        if (!this.items.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Action action: this.items) {
                array.put(action.toJson());
                if (c != 0) {
                    break;
                }
            }
            result.put(encodedStrings[6], array);
        }

        if (this.duration != null) {
            result.put(encodedStrings[2], duration);
        }

        return result;
    }
}
