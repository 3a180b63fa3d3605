/*
 * Checks the event upload path against a stub server: events tracked through the SDK's static API
 * queue up in the experiment manager, an upload starts once the manager holds an experiment set,
 * and the server's answer replaces the sent rows with a response record. The helpers poll for a
 * received body at path "" and, where a test needs the answer handled too, wait on the SDK's task
 * executor. Each test starts the SDK itself, and tearDown resets the SDK's statics before it
 * closes the server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultsUploadTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() throws Exception {
        // Reset must come first: it drains the SDK's executors, so no upload of this test is still
        // aimed at the server when it closes.
        SdkTestSupport.reset();
        server.close();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 s; the last call after the loop makes a timeout
        // fail the test instead of passing silently.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** Experiments as the dashboard hands them over; with them the manager has results to upload. */
    private static void giveExperiments(ExperimentManager manager) throws Exception {
        // The range [[0,100]] covers every bucket, so the one variant (11 of experiment 10)
        // applies to any user; holding a set is what lets the manager upload.
        manager.setExperimentSet(new ActionFactory(3, null, java.util.Collections.singletonList(
                CodeBlockTest.experiment("[[0,100]]", CodeBlockTest.variant(11, 10, "t", "v")))));
    }

    private JSONArray firstUploadEvents() throws Exception {
        // Path "" is the upload endpoint; only the first body is read, so later uploads cannot
        // disturb the check.
        await(() -> !server.received("").isEmpty());
        return new JSONObject(server.received("").get(0)).getJSONArray("events");
    }

    @Test
    public void uploadSendsTheQueuedEventsAndTheAnswerRemovesThem() throws Exception {
        ExperimentManager manager = SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions()).getExperimentManager();
        Apptimize.track("a");
        Apptimize.track("b");
        EventsTest.queued(manager);
        giveExperiments(manager);

        JSONArray sent = firstUploadEvents();
        assertEquals("a", sent.getJSONObject(0).getString("name"));
        assertEquals("b", sent.getJSONObject(1).getString("name"));
        // The sequence number of the last sent row bounds what the answer may remove from the
        // queue.
        long lastSent = sent.getJSONObject(sent.length() - 1).getLong("seq");
        // The answer has been handled once a row of type "response" heads the queue; only then are
        // the removals checked.
        await(() -> "response".equals(EventsTest.queued(manager).get(0).optString("type")));
        List<JSONObject> left = EventsTest.queued(manager);
        // The response row records the span it acknowledged, from seq 1 up to the last sent seq,
        // and every row still queued must be newer than that span.
        assertEquals(1, left.get(0).getLong("firstSeq"));
        assertEquals(lastSent, left.get(0).getLong("lastSeq"));
        for (JSONObject row : left) {
            assertTrue(row.getLong("seq") > lastSent);
        }
    }

    @Test
    public void queueStopsAtThousandUntilAnUploadFreesIt() throws Exception {
        ExperimentManager manager = SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions()).getExperimentManager();
        // There are 1005 tracks against a limit of 1000: e0 to e999 are queued, then one overflow
        // row with count 1000, and e1000 to e1004 leave no row.
        for (int i = 0; i < 1005; i++) {
            Apptimize.track("e" + i);
        }
        List<JSONObject> rows = EventsTest.queued(manager);
        assertEquals(1001, rows.size());
        assertEquals("e999", rows.get(999).getString("name"));
        // at the limit a count takes the place of the event; later events are dropped
        assertEquals("overflow", rows.get(1000).getString("type"));
        assertEquals(1000, rows.get(1000).getInt("count"));

        giveExperiments(manager);
        // All 1001 rows, the overflow row included, go out in the first upload.
        assertEquals(1001, firstUploadEvents().length());
        await(() -> "response".equals(EventsTest.queued(manager).get(0).optString("type")));
        // Once the answer has replaced the sent rows the queue takes events again, so "after" is
        // appended last.
        Apptimize.track("after");
        rows = EventsTest.queued(manager);
        assertEquals("after", rows.get(rows.size() - 1).getString("name"));
    }

    /** The last upload, once one more than count has come and the SDK's task thread has handled its answer. */
    private JSONObject uploadAfter(int count) throws Exception {
        // More than count bodies means an upload beyond those already seen; the empty task's get()
        // then returns only after the task thread has run what was queued before it.
        await(() -> server.received("").size() > count);
        SdkExecutors.TASKS.submit(() -> { }).get();
        List<String> bodies = server.received("");
        return new JSONObject(bodies.get(bodies.size() - 1));
    }

    @Test
    public void resultsHoldTheEnrolledVariantAndMetricsAndOutliveARestart() throws Exception {
        SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions());
        // The expected metrics trace as follows: "opened" tracked twice sums to 2, "spent" gives
        // 2.5 + 2.5 = 5, and "level" set to 3 then 5 ends at 5.
        Apptimize.track("opened");
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        Apptimize.track("spent", 2.5);
        Apptimize.manager.setNumber("level", 3);
        Apptimize.manager.setNumber("level", 5); // a set value replaces, where a tracked one adds
        ExperimentRecord variant = CodeBlockTest.variant(101, 100, "checkout", "v1", CodeBlockTest.codeBlock("checkout", "variation1"));
        // Applying the set starts the first upload; uploadAfter(0) waits for it while nothing is
        // enrolled yet.
        CodeBlockTest.apply(variant);
        uploadAfter(0);
        // Running the code block enrolls the user in variant 101, which the next upload must
        // report.
        Apptimize.runTest("checkout", new CodeBlockTest.Checkout());
        // Counting the bodies before the refresh lets uploadAfter wait for the refresh's own
        // upload and not an earlier one.
        int count = server.received("").size();
        CodeBlockTest.apply(variant); // a metadata refresh: the results changed since the last upload

        JSONObject results = uploadAfter(count).getJSONObject("results");
        assertEquals("[101]", results.getJSONArray("enrolled").toString());
        assertEquals(2, results.getJSONObject("metrics").getDouble("opened"), 0);
        assertEquals(5, results.getJSONObject("metrics").getDouble("spent"), 0);
        assertEquals(5, results.getJSONObject("metrics").getDouble("level"), 0);

        // nothing new since: the upload this refresh starts, for the answer's record still queued, has the results as last sent
        count = server.received("").size();
        CodeBlockTest.apply(variant);
        JSONObject body = uploadAfter(count);
        assertEquals(body.getLong("time"), body.getJSONObject("results").getLong("timestamp"));

        count = server.received("").size();
        // A second start runs reset first, so only what the SDK persisted can bring back the
        // metrics and the enrollment; the string comparison covers every field of the earlier
        // results, timestamp included.
        SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions());
        CodeBlockTest.apply(variant); // the set itself is not kept: its stored keys are hidden
        assertEquals(results.toString(), uploadAfter(count).getJSONObject("results").toString());
    }

    @Test
    public void resumedActivityIsUploadedAsAScreenView() throws Exception {
        ExperimentManager manager = SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions()).getExperimentManager();
        // Robolectric drives the activity through create, start and resume; the SDK records this
        // as a screen event.
        Robolectric.buildActivity(Activity.class).create().start().resume();
        giveExperiments(manager);

        // The screen view is the first queued event: its name is the activity class and its key is
        // "SCREEN".
        JSONObject view = firstUploadEvents().getJSONObject(0);
        assertEquals(Activity.class.getName(), view.getString("name"));
        assertEquals("SCREEN", view.getString("key"));
    }
}
