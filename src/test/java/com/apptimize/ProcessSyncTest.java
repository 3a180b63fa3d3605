/*
 * Tests ApptimizeService, through which processes of one app share participations and elect a
 * leader. Each other process is a Messenger whose binder records incoming messages as
 * what:arg1:the int in their data, so assertions compare strings. send builds requests the same
 * way, with the sender's pid as both arg1 and data. The first test talks to the service directly.
 * The second makes Robolectric report another pid and process name, binds the second SDK start to
 * the first one's service, and checks that a participation there reaches the main manager and a
 * third process.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;
import static com.apptimize.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {
    // Another process's Messenger: it reads each message as it arrives, as a process boundary hands it a copy.
    private static Messenger process(List<String> got) {
        // Recording straight from the binder's send involves no looper, so await sees a message as
        // soon as the service sends it.
        return new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message m) {
                got.add(m.what + ":" + m.arg1 + ":" + m.getData().getInt(""));
            }
        });
    }

    private static void send(Messenger service, int what, int arg1, Messenger replyTo) throws Exception {
        // Message.obtain sets what and arg1; arg2 is always 0.
        Message m = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();
        data.putInt("", arg1); // the pid, under a hidden key
        m.setData(data);
        m.replyTo = replyTo;
        service.send(m);
    }

    private static ApptimizeOptions multiprocess() {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setMultiprocessModeEnabled(true);
        return options;
    }

    private static void runAs(int pid, String processName) {
        // Sets the pid the code sees and lists it as the only running process, under processName,
        // so code looking up its own process name finds this one.
        ShadowProcess.setPid(pid);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(processName, pid, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void serviceRegistersForwardsCachesAndElectsALeader() throws Exception {
        SdkTestSupport.startUp(null, "app-key", multiprocess());
        Messenger service = new Messenger(Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent()));
        List<String> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        Messenger clientA = process(a), clientB = process(b);

        send(service, ClickHandler.REGISTER, 101, clientA);
        // The registration answer is awaited before the broadcast is sent, which fixes the order
        // of replies in a.
        await(() -> a.contains("4:0:0"));
        send(service, ClickHandler.BROADCAST, 101, null);
        await(() -> a.contains("2:101:101"));
        apply(variant(1701, 1700, "synced", "v", new TextAction("string:synced", "on", false, null, null)));
        Apptimize.getValue(ApptimizeVar.createString("synced", "off")); // a first participation here
        await(() -> a.stream().anyMatch(m -> m.startsWith("1:"))); // is announced to the other process
        send(service, ClickHandler.REGISTER, 102, clientB); // a later process gets the cached broadcast
        await(() -> b.size() == 2);
        // B gets the registration answer and then the cached broadcast, which here has arg1 0
        // while its data still holds 101.
        assertEquals("[4:0:0, 2:0:101]", b.toString());

        send(service, ClickHandler.LEADER_REQUEST, 101, clientA);
        send(service, ClickHandler.LEADER_REQUEST, 102, clientB);
        // A asked first and is answered with arg1 1, B with arg1 0.
        await(() -> a.contains("3:1:0") && b.contains("3:0:0"));
        send(service, ClickHandler.LEADER_RELEASE, 101, null);
        b.clear();
        send(service, ClickHandler.LEADER_REQUEST, 102, clientB);
        // Once A has released, B's new request is answered with arg1 1.
        await(() -> b.contains("3:1:0"));
    }

    @Test
    public void aSecondProcessKeepsInStepThroughTheMainProcesssService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo declared = new ServiceInfo(); // the app's manifest puts the SDK's service in its main process
        declared.name = ApptimizeService.class.getName();
        declared.packageName = app.getPackageName();
        // The process name equals the package name, which runAs also gives the first process
        // below.
        declared.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateService(declared);
        TextAction on = new TextAction("string:synced", "on", false, null, null);

        runAs(10, app.getPackageName());
        ApptimizeManager main = SdkTestSupport.startUp(null, "app-key", multiprocess());
        apply(variant(1701, 1700, "synced", "v", on));
        IBinder binder = Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent());
        Messenger service = new Messenger(binder);
        List<String> other = new CopyOnWriteArrayList<>();
        send(service, ClickHandler.REGISTER, 11, process(other)); // a third process
        await(() -> other.contains("4:0:0"));

        runAs(12, app.getPackageName() + ":second");
        // Binding to ApptimizeService from this process yields the first process's binder, so both
        // SDK starts talk to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        SdkTestSupport.startUp(null, "app-key", multiprocess());
        apply(variant(1701, 1700, "synced", "v", on));
        Apptimize.getValue(ApptimizeVar.createString("synced", "off")); // participates in the second process
        // main is the manager from the first start; it must see the participation made after the
        // second start.
        await(() -> main.getTestInfos().get("synced").userHasParticipated()); // the main process records it
        await(() -> other.stream().anyMatch(m -> m.startsWith("1:"))); // and tells the other processes

        service.send(Message.obtain(null, ClickHandler.SYNC)); // a SYNC that no namespace takes
        send(service, ClickHandler.LEADER_REQUEST, 11, process(other));
        await(() -> other.contains("3:1:0")); // is dropped: the service still answers
    }
}
