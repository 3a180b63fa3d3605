package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        SdkTestSupport.reset();
        server.close();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** Experiments as the dashboard hands them over; with them the manager has results to upload. */
    private static void giveExperiments(ExperimentManager manager) throws Exception {
        manager.setExperimentSet(new ActionFactory(3, null, java.util.Collections.singletonList(
                CodeBlockTest.experiment("[[0,100]]", CodeBlockTest.variant(11, 10, "t", "v")))));
    }

    private JSONArray firstUploadEvents() throws Exception {
        await(() -> !server.received("").isEmpty());
        return new JSONObject(server.received("").get(0)).getJSONArray("events");
    }

    @Test
    public void uploadSendsTheQueuedEventsAndTheAnswerRemovesThem() throws Exception {
        ExperimentManager manager = SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions()).getStore();
        Apptimize.track("a");
        Apptimize.track("b");
        EventsTest.queued(manager);
        giveExperiments(manager);

        JSONArray sent = firstUploadEvents();
        assertEquals("a", sent.getJSONObject(0).getString("name"));
        assertEquals("b", sent.getJSONObject(1).getString("name"));
        long lastSent = sent.getJSONObject(sent.length() - 1).getLong("seq");
        await(() -> "response".equals(EventsTest.queued(manager).get(0).optString("type")));
        List<JSONObject> left = EventsTest.queued(manager);
        assertEquals(1, left.get(0).getLong("firstSeq"));
        assertEquals(lastSent, left.get(0).getLong("lastSeq"));
        for (JSONObject row : left) {
            assertTrue(row.getLong("seq") > lastSent);
        }
    }

    @Test
    public void queueStopsAtThousandUntilAnUploadFreesIt() throws Exception {
        ExperimentManager manager = SdkTestSupport.startUp(server, "upload-key", new ApptimizeOptions()).getStore();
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
        assertEquals(1001, firstUploadEvents().length());
        await(() -> "response".equals(EventsTest.queued(manager).get(0).optString("type")));
        Apptimize.track("after");
        rows = EventsTest.queued(manager);
        assertEquals("after", rows.get(rows.size() - 1).getString("name"));
    }
}
