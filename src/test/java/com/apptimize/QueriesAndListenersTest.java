/*
 * Checks the public queries and listeners. Test info, history and the user id are checked after
 * applying variants. Run listeners are called once per participation with a first-time flag.
 * Processed listeners are called after each applied set until they are removed. A new set version
 * is processed even when its variants are unchanged.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;
import static com.apptimize.SdkTestSupport.await;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueriesAndListenersTest {
    @Before
    public void start() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
    }

    @Test
    public void queriesReportTestsHistoryAndUser() throws Exception {
        apply(variant(901, 900, "banner", "big", new TextAction("string:banner", "big", false, null, null)),
                variant(911, 910, "unseen", "v"));
        Apptimize.getValue(ApptimizeVar.createString("banner", "small"));
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("banner");
        assertEquals("banner", info.getTestName());
        assertEquals("big", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        // History holds both variants, including 911, whose test is never read.
        assertTrue(Apptimize.getHistory().keySet().containsAll(java.util.Arrays.asList(901L, 911L)));
        String user = Apptimize.getUserId();
        assertNotNull(user);
        // Two calls give the same id, so it is not made anew per query.
        assertEquals(user, Apptimize.getUserId());
    }

    @Test
    public void runAndProcessedListenersAreCalledUntilRemoved() throws Exception {
        List<String> runs = new CopyOnWriteArrayList<>();
        AtomicInteger processed = new AtomicInteger();
        Apptimize.OnExperimentsProcessedListener listener = processed::incrementAndGet;
        Apptimize.setOnExperimentRunListener((test, variant, first) -> runs.add(test + "/" + variant + "/" + first));
        Apptimize.addOnExperimentsProcessedListener(listener);
        apply(variant(1001, 1000, "hero", "blue", new ObjectAction("boolean:hero", true, false, null, null)));
        await(() -> processed.get() > 0);
        assertEquals(true, Apptimize.getValue(ApptimizeVar.createBoolean("hero", false)));
        Apptimize.getValue(ApptimizeVar.createBoolean("hero", false));
        await(() -> runs.size() == 2);
        assertEquals("hero/blue/true", runs.get(0));
        // The first getValue reports first as true and the second as false.
        assertEquals("hero/blue/false", runs.get(1));

        Apptimize.removeOnExperimentsProcessedListener(listener);
        Apptimize.setOnExperimentRunListener(null);
        int before = processed.get();
        apply(variant(1011, 1010, "hero2", "v"));
        // No await can show that nothing happens, so a fixed sleep gives the SDK time to call a
        // removed listener if it still did.
        Thread.sleep(300);
        assertEquals(before, processed.get());
    }

    @Test
    public void aNewVersionWithTheSameVariantsIsProcessed() throws Exception {
        AtomicInteger processed = new AtomicInteger();
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        ExperimentConfig same = experiment("[[0,100]]", variant(1021, 1020, "same", "v"));
        apply(1, same);
        // Version 1 is let finish processing before the count is taken, so any rise is due to
        // version 2.
        SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        int before = processed.get();
        apply(2, same);
        await(() -> processed.get() > before);
    }
}
