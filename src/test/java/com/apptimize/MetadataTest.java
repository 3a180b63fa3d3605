/*
 * Drives metadata download against a StubServer. start fetches the set, parses it and evaluates
 * it. A later foreground fetches again with the version it holds and takes up a new one only when
 * the server's copy has changed. Fetches run on SdkExecutors.background, so each test polls with
 * evaluated or waits for an empty task there before counting GET requests.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    private static List<String> gets(StubServer server) {
        // Keeps only GET requests, so the counts below are not affected by other request kinds the
        // server records.
        List<String> gets = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("GET ")) gets.add(request);
        }
        return gets;
    }

    // the downloaded set of this version has been evaluated
    static boolean evaluated(int version) {
        // Yields false while the SDK is not started or nothing has been evaluated, so await can
        // poll it from the first moment.
        ExperimentSnapshot snapshot = Apptimize.manager == null ? null : Apptimize.manager.getExperimentManager().getCurrentSnapshot();
        return snapshot != null && snapshot.getExperiment().getExperiment().getVersion() == version;
    }

    @Test
    public void startDownloadsParsesAndEvaluatesThenAHeldVersionComesBackNotModified() throws Exception {
        // closed in reverse order: the SDK is reset (its requests done) before the server goes
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            // an experiment's keys are hidden (""): under them it carries no ranges and no variants
            server.setMetadata("{\"version\":3,\"key\":\"set\",\"experiments\":[{}]}");
            SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
            SdkTestSupport.await(() -> evaluated(3));
            // Exactly one GET by the time the first set is evaluated.
            assertEquals(1, gets(server).size());
            ExperimentManager manager = Apptimize.manager.getExperimentManager();
            assertEquals(3, manager.getCurrentAssignment().getExperiment().getVersion());
            ExperimentBase held = manager.getCurrentAssignment().getExperiment();

            // back in the foreground the runtime asks again with the version it holds: 304, the set stays
            Apptimize.runtime.onForeground();
            // Waits until the fetch that onForeground queued on the background executor has been
            // taken up.
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(2, gets(server).size());
            // The very same ExperimentBase object, not an equal one, so the not-modified answer
            // left the held set untouched.
            assertSame(held, manager.getCurrentAssignment().getExperiment());

            // a new version on the server is taken up at the next fetch
            Thread.sleep(1100);   // Last-Modified has a one-second grain
            server.setMetadata("{\"version\":4,\"key\":\"set\",\"experiments\":[{}]}");
            Apptimize.runtime.onForeground();
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // The second fetch after the server's change has brought version 4 into the current
            // assignment.
            assertEquals(4, manager.getCurrentAssignment().getExperiment().getVersion());
        }
    }

    @Test
    public void aForegroundWithinTheCacheTimeoutAsksNothing() throws Exception {
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            server.setMetadata("{\"version\":3,\"experiments\":[{}]}");
            Properties props = new Properties();
            props.setProperty("", "60000");   // the hidden names read as "": this one value is the cache timeout too
            SdkTestSupport.start(server, "app-key", new ApptimizeOptions(), props);
            SdkTestSupport.await(() -> evaluated(3));
            Apptimize.runtime.onForeground();
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // Still one GET: the foreground inside the configured timeout asked the server
            // nothing.
            assertEquals(1, gets(server).size());
        }
    }

    @Test
    public void anExperimentsSettingsReachTheSession() throws Exception {
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            server.setMetadata("{\"version\":3,\"experiments\":[{\"\":{\"sessionId\":7}}]}");   // under the hidden key: its settings
            SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
            SdkTestSupport.await(() -> evaluated(3));
            // createSnapshot builds a fresh snapshot whose config carries sessionId 7 from the
            // experiment's settings.
            assertEquals(Long.valueOf(7), Apptimize.manager.getExperimentManager().createSnapshot().getConfig().sessionId);
        }
    }
}
