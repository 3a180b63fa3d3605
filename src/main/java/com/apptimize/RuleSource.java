/*
 * Immutable pair of filter-rule lists, plus a combined list that holds the first list's rules
 * before the second's. fromJson builds the lists from two optional JSON arrays, parsing elements
 * with FilterRule.parse and the client config. writeJson writes each non-empty list back as an
 * array. fromJson reads keys from slots 2 and 3 of the string table, while writeJson writes under
 * slots 0 and 1. EMPTY is a shared instance with no rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSource {
    /**
     * Shared instance with both lists empty; getAllRules on it returns an empty list.
     */
    public static final RuleSource EMPTY;
    private static final String[] strings;
    /**
     * This list and otherRules hold copies of the constructor arguments wrapped as unmodifiable,
     * so later changes to the caller's lists do not reach this object.
     */
    private final List<FilterRule> rules;
    private final List<FilterRule> otherRules;
    /**
     * The concatenation is computed once, in the constructor; for example, rules [a, b] and
     * otherRules [c] give [a, b, c].
     */
    private final List<FilterRule> allRules;

    private RuleSource(List<FilterRule> rules, List<FilterRule> otherRules) {
        // The list is copied first and then wrapped; wrapping alone would still reflect later
        // changes to the argument.
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
        this.otherRules = Collections.unmodifiableList(new ArrayList<>(otherRules));
        List<FilterRule> allRules = new ArrayList<>(this.rules);
        allRules.addAll(this.otherRules);
        this.allRules = Collections.unmodifiableList(allRules);
    }

    /**
     * A missing key, or one whose value is not an array, gives an empty list because optJSONArray
     * returns null. An element that is not a JSON object makes getJSONObject throw JSONException.
     */
    static RuleSource fromJson(JSONObject jsonObject, ClientConfig config) throws JSONException {
        int flag = LoopFlags.singlePass;
        List<FilterRule> rules = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(strings[2]);
        int i;
        int n;
        if (array != null) {
            i = 0;

            // The do-while repeats only while flag is 0. Each pass checks for the array's end
            // before reading, so an empty array adds nothing.
            do {
                n = array.length();
                if (i == n) {
                    break;
                }

                JSONObject ruleJson = array.getJSONObject(i);
                rules.add(FilterRule.parse(ruleJson, config));
                ++i;
            } while (flag == 0);
        }

        List<FilterRule> otherRules = new ArrayList<>();
        // The second array is handled the same way under its own key, independently of the first.
        JSONArray otherArray = jsonObject.optJSONArray(strings[3]);
        if (otherArray != null) {
            i = 0;

            do {
                n = otherArray.length();
                if (i == n) {
                    break;
                }

                JSONObject otherRuleJson = otherArray.getJSONObject(i);
                otherRules.add(FilterRule.parse(otherRuleJson, config));
                ++i;
            } while (flag == 0);
        }

        return new RuleSource(rules, otherRules);
    }

    /**
     * Writes into the given object instead of returning a new one. An empty list leaves its key
     * untouched, so any value already stored under that key stays.
     */
    void writeJson(JSONObject object) throws JSONException {
        int flag = LoopFlags.singlePass;
        JSONArray array;
        Iterator<FilterRule> iterator;

        if (!this.rules.isEmpty()) {
            array = new JSONArray();
            iterator = this.rules.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                FilterRule rule = iterator.next();
                array.put(rule.toJson());
            } while (flag == 0);
            // The array is attached only after the loop has filled it; put replaces any value
            // already under the key.
            object.put(strings[0], array);
        }
        if (!this.otherRules.isEmpty()) {
            array = new JSONArray();
            iterator = this.otherRules.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                FilterRule otherRule = iterator.next();
                array.put(otherRule.toJson());
            } while (flag == 0);
            object.put(strings[1], array);
        }
    }

    /**
     * Returns the precomputed unmodifiable list, so callers cannot add or remove rules through it.
     */
    List<FilterRule> getAllRules() {
        return this.allRules;
    }

    // Decodes the string table.
    static {
        // Slots are filled in order 0 to 3. Flag -1 takes the default case for slot 0. Cases 0 and
        // 1 store slots 1 and 2 and advance, and case 2 stores slot 3 and exits.
        String[] decoded = new String[4];
        String[] holder = decoded;
        int holder_index = 0;
        String str = "";
        int flag = -1;
        outer:
        while (true) {
            int currentFlag = flag;
            char[] chars = str.toCharArray();
            int len = chars.length;
            int idx = 0;
            int limit = len;
            char[] val = chars;
            boolean loop = (len == 1) ? false : true;
            while (true) {
                if (!loop) {
                    char[] current = val;
                    int position = idx;
                    while (true) {
                        char c = current[position];
                        int key;
                        // The key depends on the character index mod 5; for example, index 9 gives
                        // 9 mod 5 = 4 and falls to the default key.
                        switch (idx % 5) {
                            case 0:
                                key = 20;
                                break;
                            case 1:
                                key = 105;
                                break;
                            case 2:
                                key = 111;
                                break;
                            case 3:
                                key = 29;
                                break;
                            default:
                                key = 54;
                                break;
                        }
                        current[position] = (char) (c ^ key);
                        idx++;
                        if (limit != 0) {
                            break;
                        }
                        current = val;
                        position = limit;
                    }
                    loop = true;
                    continue;
                }
                if (limit <= idx) {
                    String appendValue = new String(val).intern();
                    switch (currentFlag) {
                        case 0:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 2;
                            str = "";
                            flag = 1;
                            continue outer;
                        case 1:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 3;
                            str = "";
                            flag = 2;
                            continue outer;
                        case 2:
                            holder[holder_index] = appendValue;
                            break outer;
                        default:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 1;
                            str = "";
                            flag = 0;
                            continue outer;
                    }
                }
                loop = false;
            }
        }
        strings = decoded;
        // EMPTY is assigned after the string table; its two empty lists are copied and wrapped
        // like any others.
        EMPTY = new RuleSource(Collections.emptyList(), Collections.emptyList());
    }
}
