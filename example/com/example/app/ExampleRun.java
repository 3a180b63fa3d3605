// Runs the example app under Robolectric against the stand-in server (mvn -B -Pexample test); not a suite test.
package com.example.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubServer;

/**
 * Robolectric supplies the Android framework, so the activity, its intent extras and the main
 * looper all run inside this JVM test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {
    /** The metadata the stand-in serves: the experiment set the SDK's parser reads (ActionFactory.parse); under the
     *  hidden keys ("") an experiment carries no ranges and no variants. */
    static final String METADATA = "{\"version\":1,\"key\":\"example-metadata\",\"experiments\":[{}]}";

    @Test
    public void runExample() throws Exception {
        // try-with-resources closes the StubServer when the run ends, even if the loop throws.
        try (StubServer server = new StubServer()) {
            server.setMetadata(METADATA);
            // The app's manifest entry: the activity runs in the app's own process (as a device's PackageManager says).
            Context app = RuntimeEnvironment.getApplication();
            ActivityInfo entry = new ActivityInfo();
            entry.name = ExampleActivity.class.getName();
            entry.packageName = app.getPackageName();
            entry.processName = app.getApplicationInfo().processName;
            Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(entry);
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .putExtra(ExampleActivity.EXTRA_SERVER_URL, server.httpUrl());
            // setup() drives the activity through its creation lifecycle, so onCreate has stored
            // the URL and posted its tasks. Those tasks run when the loop below idles the main
            // looper.
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();

            // Run the SDK's setup and the example's posted calls, then give its background work a bounded time:
            // 10 s to reach the stand-in; once reached, up to the SDK's 30 s upload interval, until it has
            // stored a body and then been quiet for 2 s.
            long start = System.currentTimeMillis();
            long lastChange = start;
            // -1 never equals a list size, so the first pass always records the current count and
            // resets lastChange.
            int seen = -1;
            // With no request yet, the limit is 10 s. Once the first request arrives, say at 3 s,
            // the same start time is compared against 35 s instead.
            while (System.currentTimeMillis() - start < (server.requests().isEmpty() ? 10_000 : 35_000)) {
                if (server.requests().size() != seen) {
                    seen = server.requests().size();
                    lastChange = System.currentTimeMillis();
                } else if (!server.received("").isEmpty() && System.currentTimeMillis() - lastChange > 2_000) {
                    break;
                }
                // Running the main looper's queued tasks here is what executes setup's InitTask,
                // useSdk and anything the SDK posts later.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }

            List<String> requests = server.requests();
            ExampleActivity.print("stand-in received " + requests.size() + " request(s) within "
                    + (System.currentTimeMillis() - start) / 1000 + " s: " + requests);
            for (String body : server.received("")) {
                ExampleActivity.print("stand-in stored body: " + body);
            }
        }
    }
}
