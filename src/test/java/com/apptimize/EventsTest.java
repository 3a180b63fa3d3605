/*
 * Checks the event log: tracked events, numbers and interaction actions are queued with increasing
 * sequence numbers and wall-clock stamps, then uploaded, and the numbering carries on across a
 * restart over the same database. One helper reads the local queue after the task thread has
 * drained. Another gathers the tracked rows from every upload body the server has received.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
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

    /** The queued events, once the SDK's task thread has handled all that was tracked so far. */
    static List<JSONObject> queued(ExperimentManager manager) throws Exception {
        // Waiting on an empty task shows that earlier tracking is written only if TASKS runs its
        // tasks one at a time and in order.
        SdkExecutors.TASKS.submit(() -> { }).get();
        return manager.eventLog.readBatch();
    }

    static List<String> names(List<JSONObject> rows) {
        List<String> names = new ArrayList<>();
        for (JSONObject row : rows) {
            // A row without a name is listed by its type instead, and as an empty string if it has
            // neither.
            names.add(row.optString("name", row.optString("type")));
        }
        return names;
    }

    /** The tracked rows of every upload the stand-in has received so far. */
    private List<JSONObject> uploaded() {
        List<JSONObject> rows = new ArrayList<>();
        try {
            for (String body : server.received("")) {
                JSONArray events = new JSONObject(body).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    // Only rows that have a name are kept, so other entries in an upload body are
                    // left out.
                    if (events.getJSONObject(i).has("name")) rows.add(events.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return rows;
    }

    @Test
    public void trackedEventsAndMetricsAreStampedAndUploaded() throws Exception {
        server.setMetadata("{\"experiments\":[{}]}"); // the only set held is a downloaded one
        SdkTestSupport.startUp(server, "events-key", new ApptimizeOptions());
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        Apptimize.manager.addNumber("total", 4);
        Apptimize.manager.trackAction("tap", SyncKey.INTERACTION, Collections.<String, Object>singletonMap("button", "ok"));
        Apptimize.setUserAttribute(AttributeType.USER_PROPERTIES, "plan", "premium"); // a refresh, which uploads

        // Waits for the last row tracked, and the read below then expects all four rows in
        // tracking order.
        SdkTestSupport.await(() -> names(uploaded()).contains("tap"));
        List<JSONObject> rows = uploaded();
        assertEquals(List.of("opened", "spent", "total", "tap"), names(rows));
        for (int i = 0; i < rows.size(); i++) {
            // Each seq must be strictly greater than the one before it, and every row needs a
            // positive wall-clock stamp.
            assertTrue(i == 0 || rows.get(i).getLong("seq") > rows.get(i - 1).getLong("seq"));
            assertTrue(rows.get(i).getLong("wallClock") > 0);
        }
        assertEquals("CUSTOM", rows.get(1).getString("key"));
        assertEquals(2.5, rows.get(1).getJSONObject("attributes").getDouble(""), 0);
        // The int passed to addNumber reads back as 4.0, in the same attribute that holds the
        // tracked amount.
        assertEquals(4, rows.get(2).getJSONObject("attributes").getDouble(""), 0);
        assertEquals("INTERACTION", rows.get(3).getString("key"));
        assertEquals("ok", rows.get(3).getJSONObject("attributes").getString("button"));
    }

    @Test
    public void sequenceContinuesAfterRestart() throws Exception {
        ExperimentManager first = SdkTestSupport.startUp(server, "events-key", new ApptimizeOptions()).getExperimentManager();
        Apptimize.track("a");
        Apptimize.track("b");
        // Draining the first instance's queue makes sure a and b are stored before the restart.
        queued(first);

        // a restart over the same database goes on from the last number, not from the first queued one
        ExperimentManager second = SdkTestSupport.startUp(server, "events-key", new ApptimizeOptions()).getExperimentManager();
        Apptimize.track("c");
        List<JSONObject> rows = queued(second);
        assertEquals(List.of("a", "b", "c"), names(rows));
        // With a and b before it, 3 shows that numbering continued after them rather than starting
        // over.
        assertEquals(3, rows.get(2).getLong("seq"));
    }
}
