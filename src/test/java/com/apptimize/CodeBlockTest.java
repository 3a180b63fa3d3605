/*
 * The static helpers build experiment sets in code, skipping the metadata parser, and apply them
 * through the experiment manager; other tests reuse them. The tests then run a code-block test
 * object and check which of its public methods gets called. It is the method named by the chosen
 * variant's code-block action, or baseline when the test is unknown, when the class lacks the
 * method, or when the method declares a checked exception. A runtime exception thrown by the
 * variant method propagates to the caller.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.SdkTestSupport.await;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
    @Before
    public void start() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
    }

    // A variant as the metadata's parser yields it: its keys are hidden, so its actions are given here.
    static ExperimentRecord variant(long id, long testId, String test, String name, Action... actions) throws Exception {
        RuleSource rules = RuleSource.fromJson(new JSONObject(), Apptimize.environment);
        RuleContext context = RuleContext.fromJson(new JSONObject(), Apptimize.environment);
        return new ExperimentRecord(rules, context, id, testId, test, name, Arrays.asList(actions), null);
    }

    // An experiment as ExperimentConfig.fromJson yields it, its keys being hidden: given its [start, end) bucket ranges
    // and its variants.
    static ExperimentConfig experiment(String ranges, ExperimentRecord... variants) throws Exception {
        // The constructor is reached by reflection through its exact parameter types, so any
        // change to its signature makes this lookup throw NoSuchMethodException.
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(TargetGroups.class,
                RuleSource.class, RuleContext.class, List.class, List.class, DefaultSettings.class);
        c.setAccessible(true);
        return c.newInstance(TargetGroups.fromJson(new JSONArray(ranges)), RuleSource.EMPTY, RuleContext.EMPTY,
                Arrays.asList(variants), Collections.emptyList(), null);
    }

    // Applies an experiment set the way a metadata update does and waits for its evaluation.
    static void apply(int version, ExperimentConfig... experiments) throws Exception {
        ExperimentManager manager = Apptimize.manager.getExperimentManager();
        ActionFactory set = new ActionFactory(version, "set", Arrays.asList(experiments));
        manager.setExperimentSet(set);
        // The wait ends only when the evaluated snapshot refers to this very set object, so a
        // snapshot left from an earlier set cannot end it early.
        await(() -> manager.getCurrentSnapshot() != null && manager.getCurrentSnapshot().getExperiment().getExperiment() == set);
    }

    // The same, each variant in an experiment of its own that takes every user.
    static void apply(ExperimentRecord... variants) throws Exception {
        ExperimentConfig[] experiments = new ExperimentConfig[variants.length];
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < variants.length; i++) {
            // Each experiment gets its own single range, so every variant applies at once.
            experiments[i] = experiment("[[0,100]]", variants[i]);
            ids.add(variants[i].getId());
        }
        // The version is derived from the variant ids, so the same variants always give the same
        // version. For example, ids [101] give 31 + 101 = 132.
        apply(ids.hashCode(), experiments);
    }

    // The code-block type name is hidden ("").
    static NamedSetting codeBlock(String test, String method) {
        // The action's key is tied to the test name that runTest is later called with, and the
        // method name is passed with it.
        return new NamedSetting(Action.buildKey("", null, test), method, false, null, null);
    }

    /**
     * Each method records its own name in ran, so a test can see which method ran and how many
     * times.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();
        public void baseline() { ran.add("baseline"); }
        public void variation1() { ran.add("variation1"); }
        public void variation2() throws Exception { ran.add("variation2"); }
        public void variation3() { throw new IllegalStateException("boom"); }
    }

    @Test
    public void runsTheChosenVariantMethod() throws Exception {
        apply(variant(101, 100, "checkout", "v1", codeBlock("checkout", "variation1")));
        Checkout test = new Checkout();
        Apptimize.runTest("checkout", test);
        assertEquals(Arrays.asList("variation1"), test.ran);
        // Running the chosen variant marks the user as having taken part in that test.
        assertTrue(Apptimize.getTestInfo().get("checkout").userHasParticipated());
    }

    @Test
    public void fallsBackToBaselineOrRethrows() throws Exception {
        apply(variant(111, 110, "missing", "v", codeBlock("missing", "variation9")),
                variant(121, 120, "checked", "v", codeBlock("checked", "variation2")),
                variant(131, 130, "throws", "v", codeBlock("throws", "variation3")));
        Checkout test = new Checkout();
        // An unknown test, a method the class lacks, and a method that declares a checked
        // exception each fall back to baseline once.
        Apptimize.runTest("no-such-test", test);
        Apptimize.runTest("missing", test);
        Apptimize.runTest("checked", test);
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), test.ran);
        try {
            // The runtime exception reaches the caller unchanged, with its own message.
            Apptimize.runTest("throws", test);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
    }
}
