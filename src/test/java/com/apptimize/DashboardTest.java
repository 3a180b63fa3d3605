/*
 * Drives the live dashboard connection against a local test server. The app is paired by putting a
 * token on the clipboard, which the server confirms, before the SDK starts. The tests then check
 * several things: a socket opens while an activity is in the foreground; tracked values,
 * attributes and log lines are sent over it; clients dropped by the server reconnect; and
 * backgrounding, stopping and rapid switching leave at most one socket.
 */
package com.apptimize;

import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String TOKEN = "0123456789abcdefPAIR";
    private StubServer server;
    private DashboardConnector dashboard;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset(); // stops the dashboard connection too
        server.close();
    }

    private void awaitConnected(int connections) throws Exception {
        // The server must see the sockets first. The client's own flag is then polled for up to
        // 200 × 25 ms = 5 s, because it may be set just after the server counts the socket.
        assertTrue(server.awaitDashboardConnections(connections, 10000));
        for (int i = 0; i < 200 && !dashboard.isConnected(); i++) {
            Thread.sleep(25);
        }
        assertTrue(dashboard.isConnected());
    }

    /** Whether a message the dashboard got contains part (a resumed activity's screen view comes too, before or
     *  after others). */
    private boolean received(String part) {
        return server.dashboardMessages().toString().contains(part);
    }

    /** Starts the SDK with the pairing token the developer copied; the app key ends with its first 12 characters. */
    private void startPaired(String serverToken) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", TOKEN));
        // The server accepts only the given token, so when it differs from the clipboard's,
        // pairing is refused.
        server.setPairing("/pairing", serverToken, "{}");
        SdkTestSupport.startUp(server, "app-" + TOKEN.substring(0, 12), new ApptimizeOptions());
        dashboard = Apptimize.manager.getConnector();
    }

    @Test
    public void pairedAppKeepsADashboardConnectionWhileInForeground() throws Exception {
        // The variable is declared before the SDK starts, and its name is later awaited over the
        // connection.
        ApptimizeVar.createString("greeting", "hi");
        startPaired(TOKEN);
        assertNotNull(dashboard);
        // Setting up an activity puts the app in the foreground, which opens the socket.
        Robolectric.buildActivity(Activity.class).setup();
        awaitConnected(1);
        await(() -> received("greeting"));

        Apptimize.track("spent", 3.0);
        await(() -> received(":3}"));
        Apptimize.setUserAttribute(AttributeType.ATTRIBUTES, "color", "red");
        await(() -> received("color"));

        // Only the server side drops the clients here, so the second connection must come without
        // any lifecycle change.
        server.dropDashboardClients();
        awaitConnected(2);
    }

    @Test
    public void tokenTheServerRefusesLeavesDeveloperModeOff() throws Exception {
        startPaired("another-token");
        assertTrue(server.requests().contains("POST /pairing"));
        // The pairing request was still sent, but a refused token leaves no connector behind.
        assertNull(dashboard);
    }

    @Test
    public void backgroundSuspendsTheConnectionAndStopEndsIt() throws Exception {
        startPaired(TOKEN);
        Robolectric.buildActivity(Activity.class).setup();
        awaitConnected(1);

        // Going to the background closes the socket with no wait, and the next foreground opens
        // the second connection.
        dashboard.onBackground(null);
        assertFalse(dashboard.isConnected());
        dashboard.onForeground();
        awaitConnected(2);

        dashboard.stop();
        dashboard.onForeground();
        // After stop, a foreground no longer reconnects, so no third connection arrives within one
        // second.
        assertFalse(server.awaitDashboardConnections(3, 1000));
    }

    @Test
    public void quickBackgroundForegroundSwitchesLeaveOneSocketAtMost() throws Exception {
        startPaired(TOKEN);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        awaitConnected(1);
        // Twelve rounds sleep 0, 10, … 110 ms, so the switches fall at different points around the
        // socket's opening.
        for (int i = 0; i < 12; i++) {
            screen.pause().stop();
            screen.restart().resume();
            Thread.sleep(10 * i); // from before the socket opens to after
        }
        screen.pause().stop();
        await(() -> server.liveDashboardConnections() == 0);

        screen.restart().resume();
        await(() -> server.liveDashboardConnections() == 1);
        Thread.sleep(3500); // a reconnect that a stale close would schedule
        // After the long wait the count is still one, so no extra reconnect has opened a second
        // socket.
        await(() -> server.liveDashboardConnections() == 1);
    }

    @Test
    public void logLinesFromBeforeAndAfterReadyReachTheDashboard() throws Exception {
        startPaired(TOKEN);
        Robolectric.buildActivity(Activity.class).setup();
        awaitConnected(1);
        // This line is logged before ready, and the last wait needs it too, so lines from before
        // ready must be kept and sent later.
        Logger.infoTagged("T", "before ready");
        dashboard.setReady(true); // the ready message's path, as the connector takes it
        Heartbeat.start();
        Logger.errorTagged("T", "after ready", new IllegalStateException("cause"));
        // An error's cause is sent with its class name and message.
        await(() -> received("IllegalStateException: cause"));
        await(() -> received("before ready") && received("after ready"));
    }
}
