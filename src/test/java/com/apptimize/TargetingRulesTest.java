/*
 * Checks targeting in three layers. Single filter rules and rule groups are evaluated against a
 * fixed context with three outcomes: true, false, or null for undecided. Rules and bucket ranges
 * are parsed and written back. Finally, on a started SDK, rules and bucket ranges choose the
 * variants and variable values it serves. Rules are built by reflection through FilterRule's
 * private constructor, and the context holds the attributes age 30 and tier "Gold".
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetingRulesTest {
    // The rule keys of the metadata are hidden (""), so FilterRule.parse yields no operator; rules are built
    // here the way parse builds them: the operator gives the operand's kind.
    private static FilterRule rule(Operator op, ValueSource source, Object operand) throws Exception {
        // The constructor takes, in order, the value type, the source of the compared value, the
        // operator, the operand and the environment config.
        Constructor<FilterRule> c = FilterRule.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ClientConfig.class);
        c.setAccessible(true);
        // typeOf derives the operand's value type from the operator, as parse would.
        return c.newInstance(FilterRule.typeOf(op), source, op, operand, Apptimize.environment);
    }

    private static FilterRule attr(Operator op, String name, Object operand) throws Exception {
        // The compared value is the named user attribute, read from the context.
        return rule(op, new ScopedSource(name, Apptimize.environment), operand);
    }

    private static FilterRule group(Operator op, FilterRule... rules) throws Exception {
        // A group has no value source; its operand is the list of child rules it combines.
        return rule(op, null, Arrays.asList(rules));
    }

    private static SyncContext context() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("age", 30L);
        attrs.put("tier", "Gold");
        // Only the attributes map is filled; the other maps and lists are empty and the last
        // argument is 0.
        return new SyncContext(null, attrs, Collections.<String, Object>emptyMap(), Collections.<String, Boolean>emptyMap(),
                Collections.<Map<String, Object>>emptyList(), Collections.emptyMap(), DefaultSettings.DEFAULT, 0);
    }

    @Test
    public void operatorsGiveTrueFalseOrUndecided() throws Exception {
        SyncContext ctx = context();
        // 30 > 18, so the result is true.
        assertEquals(true, attr(Operator.GREATER_THAN, "age", 18L).evaluate(ctx));
        // 30 <= 29.5 is false once the text is read as a number.
        assertEquals(false, attr(Operator.LESS_OR_EQUAL, "age", "29.5").evaluate(ctx));   // number against numeric text
        assertEquals(true, attr(Operator.EQUALS, "age", 30.000000001).evaluate(ctx));     // within epsilon
        assertEquals(true, attr(Operator.EQUALS, "tier", "gold").evaluate(ctx));          // case-insensitive
        assertEquals(true, attr(Operator.MATCHES, "tier", "g.L.").evaluate(ctx));         // whole, case-insensitive
        assertEquals(false, attr(Operator.MATCHES, "tier", "gol").evaluate(ctx));
        assertNull(attr(Operator.GREATER_THAN, "tier", "a").evaluate(ctx));               // no order on plain text
        assertNull(attr(Operator.EQUALS, "missing", "x").evaluate(ctx));                  // no value: undecided
        assertEquals(true, attr(Operator.IN, "tier", Arrays.asList("silver", "GOLD")).evaluate(ctx));
        assertEquals(false, attr(Operator.NOT_IN, "age", Arrays.<Object>asList(5L, 30L)).evaluate(ctx));
        // No element matches "Gold" and one element is null, so IN cannot decide false and gives
        // null.
        assertNull(attr(Operator.IN, "tier", Arrays.asList("silver", null)).evaluate(ctx));
        // DEFINED and HAS_VALUE take the attribute name as their operand and need no value source.
        assertEquals(true, rule(Operator.DEFINED, null, "age").evaluate(ctx));
        assertEquals(false, rule(Operator.HAS_VALUE, null, "missing").evaluate(ctx));
        // These two test the operand as an operator name: NOT_IN is one, SOMETIMES is not.
        assertEquals(true, rule(Operator.IS_VALID_OPERATOR, null, "NOT_IN").evaluate(ctx));
        assertEquals(true, rule(Operator.IS_UNKNOWN_OPERATOR, null, "SOMETIMES").evaluate(ctx));
    }

    @Test
    public void groupsCombineTheThreeStates() throws Exception {
        SyncContext ctx = context();
        FilterRule yes = attr(Operator.EQUALS, "tier", "gold");
        FilterRule no = attr(Operator.EQUALS, "tier", "silver");
        FilterRule unknown = attr(Operator.EQUALS, "missing", "x");
        // Under AND a false child decides false even next to an undecided one; with only true and
        // undecided children the result stays undecided.
        assertEquals(false, group(Operator.AND, unknown, no).evaluate(ctx));
        assertNull(group(Operator.AND, yes, unknown).evaluate(ctx));
        // OR mirrors AND: a true child decides true, while false plus undecided stays undecided.
        assertEquals(true, group(Operator.OR, unknown, yes).evaluate(ctx));
        assertNull(group(Operator.OR, no, unknown).evaluate(ctx));
        assertEquals(false, group(Operator.NOT, yes).evaluate(ctx));
        assertNull(group(Operator.NOT, unknown).evaluate(ctx));
        // INDETERMINATE is true when its child is undecided; DETERMINATE is true here because
        // OR(yes, unknown) decides true.
        assertEquals(true, group(Operator.INDETERMINATE, unknown).evaluate(ctx));
        assertEquals(true, group(Operator.DETERMINATE, group(Operator.OR, yes, unknown)).evaluate(ctx));
        // With no children, AND gives null, not true.
        assertNull(group(Operator.AND).evaluate(ctx));                                   // empty group
        // filterMatching keeps only the rules that evaluate true; the false and the undecided ones
        // are dropped.
        assertEquals(Collections.singleton(yes), FilterRule.filterMatching(Arrays.asList(yes, no, unknown), ctx));
    }

    @Test
    public void rulesAndTargetGroupsParseAndWriteBack() throws Exception {
        // under the hidden keys a rule without fields parses to an unknown operator, which decides nothing
        FilterRule empty = FilterRule.parse(new JSONObject(), Apptimize.environment);
        assertNull(empty.evaluate(context()));
        // The written form carries the operator name UNKNOWN under the empty key.
        assertEquals("{\"\":\"UNKNOWN\"}", empty.toJson().toString());
        try {   // a value under the hidden key names several value sources at once: refused
            FilterRule.parse(new JSONObject("{\"\":\"tier\"}"), Apptimize.environment);
            fail();
        } catch (JSONException expected) {
        }
        // both rule lists sit under the same hidden key: each reads the array, and it is written back once
        RuleSource rules = RuleSource.fromJson(new JSONObject("{\"\":[{}]}"), Apptimize.environment);
        // Both lists read the one array under "", so a single rule is counted twice.
        assertEquals(2, rules.getAllRules().size());
        JSONObject written = new JSONObject();
        rules.writeJson(written);
        // Because the two lists share a key, the written form holds one array with a single rule.
        assertEquals("{\"\":[{\"\":\"UNKNOWN\"}]}", written.toString());
        // A list operand is written as a JSON array in its given order.
        assertEquals("[\"silver\",\"gold\"]", attr(Operator.IN, "tier", Arrays.asList("silver", "gold")).toJson().get("").toString());

        // target groups: [start, end) bucket ranges; the bucket is inside one of them or not
        TargetGroups groups = TargetGroups.fromJson(new JSONArray("[[0,50],[70,100]]"));
        assertEquals("[[0,50],[70,100]]", groups.toJson().toString());
        ExperimentConfig config = experiment(groups.toJson().toString());
        // Each pair gives a bucket and whether it is in a range: 0 and 49 lie in [0,50), 50 falls
        // in the gap before 70, 75 lies in [70,100), and 100 is past the exclusive end.
        for (int[] bucket : new int[][] {{0, 1}, {49, 1}, {50, 0}, {75, 1}, {100, 0}}) {
            // Each bucket gets a new matcher, so one round's fixed bucket source cannot carry over
            // to the next.
            TimeRangeMatcher matcher = new TimeRangeMatcher();
            TimeRangeMatcher.setBucketSource(matcher, new BucketSource(bucket[0]));
            assertEquals("bucket " + bucket[0], bucket[1] == 1, matcher.evaluate(config));
        }
    }

    // A rule list as RuleSource.fromJson yields it, its keys being hidden: here given.
    private static RuleSource rules(FilterRule... rules) throws Exception {
        Constructor<RuleSource> c = RuleSource.class.getDeclaredConstructor(List.class, List.class);
        c.setAccessible(true);
        // The second list is left empty; only the first holds the given rules.
        return c.newInstance(Arrays.asList(rules), Collections.emptyList());
    }

    @Test
    public void aVariantOrAVariableWhoseRuleFailsIsLeftOut() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
        // The attribute is stored as "gold"; EQUALS compares without case, as the operator test
        // shows.
        Apptimize.setUserAttribute(AttributeType.ATTRIBUTES, "tier", "gold");
        RuleSource gold = rules(attr(Operator.EQUALS, "tier", "gold")), silver = rules(attr(Operator.EQUALS, "tier", "silver"));
        // Experiment 1301 and its perk action carry the gold rule; the badge action and experiment
        // 1311 carry the silver rule, which fails for this user.
        apply(new ExperimentRecord(gold, RuleContext.EMPTY, 1301, 1300L, "gold", "v", Arrays.<Action>asList(
                        new TextAction("string:perk", "lounge", false, gold, null),
                        new TextAction("string:badge", "silver", false, silver, null)), null),
                new ExperimentRecord(silver, RuleContext.EMPTY, 1311, 1310L, "silver", "v", Collections.<Action>emptyList(), null));
        // Only the experiment whose rule passes is enrolled.
        assertEquals(Collections.singleton(1301L), Apptimize.manager.getExperimentManager().getEnrolledIds());
        assertEquals("lounge", Apptimize.getValue(ApptimizeVar.createString("perk", "none")));
        // The badge action's own rule fails, so the variable keeps its default even though its
        // variant was chosen.
        assertEquals("none", Apptimize.getValue(ApptimizeVar.createString("badge", "none")));
    }

    @Test
    public void eachUserLandsInTheVariantOfItsBucket() throws Exception {
        // two users whose GUIDs' buckets are 13 and 67, against ranges [0,50) and [50,100)
        String[][] users = {{"00000000-0000-4000-8000-000000000001", "a"}, {"00000000-0000-4000-8000-000000000050", "b"}};
        for (String[] user : users) {
            PreferenceStore.getInstance().getPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("", user[0]).commit();   // the GUID's key is hidden ("")
            // startUp resets first, so each user begins with a fresh SDK that reads the GUID just
            // stored.
            SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
            // Bucket 13 lies in [0,50) and gets "a"; bucket 67 lies in [50,100) and gets "b".
            apply(1, experiment("[[0,50]]", variant(1401, 1400, "split", "a", new TextAction("string:split", "a", false, null, null))),
                    experiment("[[50,100]]", variant(1402, 1400, "split", "b", new TextAction("string:split", "b", false, null, null))));
            assertEquals(user[1], Apptimize.getValue(ApptimizeVar.createString("split", "none")));
        }
    }
}
