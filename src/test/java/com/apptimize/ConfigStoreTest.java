/*
 * Checks the start guard. A start that finishes leaves no marker behind, while a marker that
 * survives a start switches the device off for good. A metadata list that names this device
 * switches it off both at once and at every later start.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private static void start() {
        SdkTestSupport.start(null, "guard-key", new ApptimizeOptions(), new Properties());
    }

    @Test
    public void startThatDiedDisablesTheDevice() {
        start();
        assertNotNull(Apptimize.manager);
        start();  // a finished start leaves no marker behind
        assertNotNull(Apptimize.manager);

        // setup writes this marker before building the SDK and deletes it after: here it survives
        Apptimize.configStore.writeCacheFile("guard-key");
        // With the marker already present, this start counts as one that died: no manager is built
        // and the switch-off is stored.
        start();
        assertNull(Apptimize.manager);
        assertTrue(Apptimize.configStore.isSwitchedOff());

        start();  // the device stays switched off
        assertNull(Apptimize.manager);
    }

    @Test
    public void metadataListingThisDeviceSwitchesItOffNowAndAtTheNextStart() throws Exception {
        // Resources close in reverse order, so the SDK is reset before the server closes.
        try (StubServer server = new StubServer(); AutoCloseable sdk = SdkTestSupport::reset) {
            // the list's key is hidden (""): it stands for both the include and the exclude list
            server.setMetadata("{\"version\":3,\"experiments\":[{}],\"\":[\"another device\"]}");
            SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
            // Version 3 must be evaluated before the restart, so that its list is stored.
            SdkTestSupport.await(() -> MetadataTest.evaluated(3));
            String userId = Apptimize.getUserId();
            SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());  // the stored list left the user id alone
            assertEquals(userId, Apptimize.getUserId());

            Thread.sleep(1100);   // Last-Modified has a one-second grain
            server.setMetadata("{\"version\":4,\"experiments\":[{}],\"\":[\"" + DeviceIds.getDeviceId() + "\"]}");
            // Coming to the foreground makes the SDK fetch the metadata again and pick up version
            // 4.
            Apptimize.runtime.onForeground();
            SdkTestSupport.await(() -> Apptimize.getTestInfo() == null);
            assertEquals("", Apptimize.getUserId());

            SdkTestSupport.start(server, "app-key", new ApptimizeOptions(), new Properties());
            // The stored switch-off stops even a fresh start against the same server from building
            // a manager.
            assertNull(Apptimize.manager);
        }
    }
}
