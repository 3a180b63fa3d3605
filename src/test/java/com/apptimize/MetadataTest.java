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
        List<String> gets = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("GET ")) gets.add(request);
        }
        return gets;
    }

    @Test
    public void startDownloadsParsesAndEnrolsThenAHeldVersionComesBackNotModified() throws Exception {
        // closed in reverse order: the SDK is reset (its requests done) before the server goes
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            // the record's keys are hidden (""): one value gives its id, test id, name and variant name
            server.setMetadata("{\"version\":3,\"key\":\"set\",\"variants\":[{\"\":301}]}");
            SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
            SdkTestSupport.await(() -> Apptimize.getTestInfo().containsKey("301"));
            assertEquals(1, gets(server).size());
            ExperimentManager em = Apptimize.manager.getStore();
            assertEquals(3, em.getCurrentAssignment().getExperiment().getVersion());
            ExperimentBase held = em.getCurrentAssignment().getExperiment();

            // back in the foreground the runtime asks again with the version it holds: 304, the set stays
            Apptimize.runtime.onForeground();
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(2, gets(server).size());
            assertSame(held, em.getCurrentAssignment().getExperiment());

            // a new version on the server is taken up at the next fetch
            Thread.sleep(1100);   // Last-Modified has a one-second grain
            server.setMetadata("{\"version\":4,\"key\":\"set\",\"variants\":[{\"\":302}]}");
            Apptimize.runtime.onForeground();
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(4, em.getCurrentAssignment().getExperiment().getVersion());
        }
    }

    @Test
    public void aForegroundWithinTheCacheTimeoutAsksNothing() throws Exception {
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            server.setMetadata("{\"version\":3,\"variants\":[{\"\":301}]}");
            Properties props = new Properties();
            props.setProperty("", "60000");   // the hidden names read as "": this one value is the cache timeout too
            SdkTestSupport.start(server, "app-key", new ApptimizeOptions(), props);
            SdkTestSupport.await(() -> Apptimize.getTestInfo() != null && Apptimize.getTestInfo().containsKey("301"));
            Apptimize.runtime.onForeground();
            SdkExecutors.background.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(1, gets(server).size());
        }
    }
}
