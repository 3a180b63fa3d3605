package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;
import static com.apptimize.SdkTestSupport.await;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {
    private static Messenger client(List<String> got) {
        return new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.what + ":" + m.arg1 + ":" + m.getData().getInt(""))));
    }

    private static void send(Messenger service, int what, int arg1, Messenger replyTo) throws Exception {
        Message m = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();
        data.putInt("", arg1); // the pid, under a hidden key
        m.setData(data);
        m.replyTo = replyTo;
        service.send(m);
    }

    @Test
    public void serviceRegistersForwardsCachesAndElectsALeader() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
        Apptimize.attachClient(RuntimeEnvironment.getApplication()); // as a start in multi-process mode does
        Messenger service = new Messenger(Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent()));
        List<String> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        Messenger clientA = client(a), clientB = client(b);

        send(service, ClickHandler.REGISTER, 101, clientA);
        await(() -> a.contains("4:0:0"));
        send(service, ClickHandler.BROADCAST, 101, null);
        await(() -> a.contains("2:101:101"));
        apply(variant(1701, 1700, "synced", "v", new TextAction("string:synced", "on", false, null, null)));
        Apptimize.getValue(ApptimizeVar.createString("synced", "off")); // a first participation here
        await(() -> a.stream().anyMatch(m -> m.startsWith("1:"))); // is announced to the other process
        send(service, ClickHandler.REGISTER, 102, clientB); // a later process gets the cached broadcast
        await(() -> b.size() == 2);
        assertEquals("[4:0:0, 2:0:101]", b.toString());

        send(service, ClickHandler.LEADER_REQUEST, 101, clientA);
        send(service, ClickHandler.LEADER_REQUEST, 102, clientB);
        await(() -> a.contains("3:1:0") && b.contains("3:0:0"));
        send(service, ClickHandler.LEADER_RELEASE, 101, null);
        b.clear();
        send(service, ClickHandler.LEADER_REQUEST, 102, clientB);
        await(() -> b.contains("3:1:0"));
    }
}
