package com.apptimize;

import static org.junit.Assert.*;

import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        start();
        assertNull(Apptimize.manager);
        assertTrue(Apptimize.configStore.isEnabled());

        start();  // the device stays switched off
        assertNull(Apptimize.manager);
    }

    @Test
    public void serverListSwitchesDevicesOff() throws Exception {
        start();
        ConfigStore store = Apptimize.configStore;
        assertFalse(store.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        store.handleServerSets(new JSONObject().put("", new JSONArray().put("another device")));
        assertFalse(store.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        start();
        assertNotNull(Apptimize.manager);

        Apptimize.configStore.handleServerSets(new JSONObject().put("", new JSONArray().put(DeviceIds.getDeviceId())));
        assertTrue(Apptimize.configStore.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        start();
        assertNull(Apptimize.manager);
    }
}
