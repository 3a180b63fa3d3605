/*
 * Coordinates experiment sync between this app's processes over Android Messenger IPC. A client
 * registers a reply Messenger and gets an acknowledgement, then either a stop notice or a replay
 * of every cached broadcast bundle. Later broadcasts go to all live clients and are cached. Sync
 * requests record which pids touched each key and report a stamp mismatch once per round for that
 * key. broadcastUpdate notifies the other processes and clears that round. One leader pid is
 * granted on request and released only by its holder, and a stop, once broadcast, holds for every
 * later registrant.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ExperimentSyncer extends SyncCoordinator {
    private static final String[] strings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    static final String TAG = ExperimentSyncer.class.getSimpleName();

    private final Context context;
    private final Config reporter;
    /**
     * Pid of the running process, used to skip sending to itself and to tell local from remote
     * sync requests.
     */
    private final int pid;
    private final MessageFlags messageFlags;

    /**
     * Kept in step with clientMessengers: registerClient adds to both and pruneDeadClients removes
     * from both.
     */
    private Set<Integer> connectedPids = new HashSet<>();
    private Map<Integer, Messenger> clientMessengers = new HashMap<>();
    /**
     * Latest bundle for each namespace-plus-key pair from onBroadcast, replayed to each client
     * that registers later.
     */
    private Map<String, Bundle> cachedBundles = new HashMap<>();
    private Messenger serviceMessenger = null;
    private LooperThread handlerThread;

    private boolean stopSent = false;
    /**
     * For each key, the pids that sent sync requests since the last broadcastUpdate for that key.
     */
    private Map<String, Set<Integer>> pendingKeys = new HashMap<>();
    /**
     * Zero means no process holds the leader role.
     */
    private int leaderPid = 0;


    public ExperimentSyncer(MessageFlags messageFlags, Context context, Config reporter) {
        this.messageFlags = messageFlags;
        this.context = context;
        this.reporter = reporter;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getServiceMessenger() {
        // Created lazily on the first call with its own looper thread; later calls return the same
        // Messenger.
        if (this.serviceMessenger == null) {
            handlerThread = LooperThread.create();
            serviceMessenger = new Messenger(new ClickHandler(this, handlerThread.getLooper()));
        }
        return serviceMessenger;
    }

    private Set<Integer> getPidsForKey(String pendingKey) {
        // Creates the set on first use so callers can add to it directly; entries are later
        // cleared, never removed.
        if (!pendingKeys.containsKey(pendingKey)) {
            pendingKeys.put(pendingKey, new HashSet<Integer>());
        }
        return pendingKeys.get(pendingKey);
    }

    private void sendWithRetry(Messenger msgr, Message msg) {
        boolean sent = false;
        // At most three attempts, and sent is reset to false only on the retryable exception, so a
        // success or any other failure ends the loop. After a third retryable failure the message
        // is dropped without a log.
        for (int i = 0; !sent && i < 3; i++) {
            sent = true;

            try {
                msgr.send(msg);
            } catch (RemoteException e) {
                // The retryable exception type is sent again after a short pause
                if (Build.VERSION.SDK_INT >= 15 && TransactionHolder.type.isAssignableFrom(e.getClass())) {
                    try {
                        sent = false;
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    // Non-retryable remote failures are logged once and not tried again.
                    Logger.errorTagged(TAG, strings[0], e);
                }
            }
        }
    }

    public void registerClient(Message msg) {
        // The client's pid comes from the bundle here, not from arg1 as in the leader messages.
        int pid = msg.getData().getInt(strings[3]);
        connectedPids.add(pid);
        clientMessengers.put(pid, msg.replyTo);

        Message reply = Message.obtain();
        // Registration is acknowledged before anything else is sent to the client.
        reply.what = 4;
        sendWithRetry(msg.replyTo, reply);

        // A client that joins after broadcastStop gets the stop notice instead of cached data.
        if (stopSent) {
            Message stop = Message.obtain();
            stop.what = 5;
            sendWithRetry(msg.replyTo, stop);
            return;
        }

        // send cached bundles to client
        for (Map.Entry<String, Bundle> bundleEntry : cachedBundles.entrySet()) {
            Message forwardedRemoteSync = Message.obtain();
            forwardedRemoteSync.what = 2;
            forwardedRemoteSync.setData(bundleEntry.getValue());
            sendWithRetry(msg.replyTo, forwardedRemoteSync);
        }
    }

    @Override
    public void onSyncRequest(Message msg) {
        Bundle b = msg.getData();
        String senderKey = b.getString(strings[8]);
        String senderRuleId = b.getString(strings[13]);
        long senderImplStamp = b.getLong(strings[9]);
        Object[] senderParameters = (Object[]) b.getSerializable(strings[11]);

        NamespaceSync nm = messageFlags.getNamespace(senderKey);

        int senderPid = b.getInt(strings[12]);
        // Recorded before the check below so that the size test counts the sender.
        getPidsForKey(senderKey).add(senderPid);

        if (senderPid != pid) {
            long myImplStamp = nm.computeStamp(senderRuleId, senderParameters);

            // Detect errors only when we are coming to this from a different process
            if (getPidsForKey(senderKey).size() == 1 && senderImplStamp != myImplStamp) {
                getPidsForKey(senderKey).add(pid);
                Logger.warning(TAG, String.format(strings[10],
                        senderRuleId, senderKey, Arrays.toString(senderParameters),
                        senderImplStamp, myImplStamp));

                reporter.report(ErrorCode.STAMP_MISMATCH,
                        new StampMismatchReport(this, senderKey, senderRuleId, senderParameters, senderImplStamp,
                                myImplStamp));
            }
        }

        // Runs for every request, local or remote, whether the stamps match or not.
        nm.getState().onSynced();
    }

    @Override
    /**
     * Forwards the message to connected processes and caches its data.
     */
    public void onBroadcast(Message msg) {
        // The copy is retagged as what 2, the same code registerClient uses when replaying cached
        // bundles.
        Message forwardedRemoteSync = Message.obtain(msg);
        forwardedRemoteSync.what = 2;

        // Broadcast to other processes
        pruneDeadClients();
        for (Map.Entry<Integer, Messenger> messenger : clientMessengers.entrySet()) {
            sendWithRetry(messenger.getValue(), forwardedRemoteSync);
        }

        Bundle b = msg.getData();
        String key = b.getString(strings[4]);
        String namespace = b.getString(strings[5]);
        String namespacedKey = namespace + "" + key;
        // A later broadcast for the same namespace and key replaces the earlier bundle.
        cachedBundles.put(namespacedKey, b);
    }

    /**
     * Attempts to elect the requesting process as the leader.
     *
     * @param msg Instance of {@link Message} with the pid requesting leadership.
     */
    final void handleLeaderRequest(Message msg) {
        Message leaderAnswer = Message.obtain();
        leaderAnswer.what = 3;
        leaderAnswer.arg1 = 0; // Not leader by default
        // Grants the role when no one holds it or when the holder asks again. Example: with leader
        // 0, pid 300 asks and wins; pid 400 then gets arg1 0 until 300 releases.
        if (leaderPid == msg.arg1 || leaderPid == 0) {
            leaderAnswer.arg1 = 1;
            leaderPid = msg.arg1;
        }
        sendWithRetry(msg.replyTo, leaderAnswer);
    }

    /**
     * Releases leadership.
     *
     * @param msg Instance of {@link Message} with the pid of the leader who is releasing.
     */
    final void handleLeaderRelease(Message msg) {
        // A release from any pid other than the holder is ignored.
        if (leaderPid == msg.arg1) {
            leaderPid = 0;
        }
    }

    final void broadcastStop() {
        // Stop is sent at most once; stopSent is never reset, and registerClient sends stop to
        // clients that register later.
        if (stopSent) {
            return;
        }
        stopSent = true;

        Message stopMessage = Message.obtain();
        stopMessage.what = 5;

        for (Map.Entry<Integer, Messenger> messenger : clientMessengers.entrySet()) {
            sendWithRetry(messenger.getValue(), stopMessage);
        }
    }

    /**
     * Removes clients whose processes are no longer running from {@link #clientMessengers}.
     */
    private void pruneDeadClients() {
        ActivityManager am = (ActivityManager) context
                .getSystemService(strings[1]);
        // a hidden service name may come out empty: no manager then, handled as no process list
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am == null ? null : am.getRunningAppProcesses();

        // With no process list, all clients are kept rather than guessing which ones are dead.
        if (runningProcesses == null) {
            Logger.warning(TAG, strings[2]);
            return;
        }

        Set<Integer> runningPids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo pi : runningProcesses) {
            runningPids.add(pi.pid);
        }

        // Removes through the iterator, so the loop over connectedPids stays valid, and drops the
        // matching messenger too.
        for (Iterator<Integer> cpiter = connectedPids.iterator(); cpiter.hasNext(); ) {
            int pid = cpiter.next();
            if (!runningPids.contains(pid)) {
                cpiter.remove();
                clientMessengers.remove(pid);
            }
        }
    }


    private boolean isOnlyPid(int senderPid, String key) {
        // getPidsForKey creates an empty set for an unseen key, which makes this false.
        return getPidsForKey(key).size() == 1 && getPidsForKey(key).contains(senderPid);
    }

    @Override
    /**
     * Sends a sync notification to all connected processes except this one and the only
     * process recorded for the key.
     */
    public void broadcastUpdate(String namespacedKey, long timestamp) {
        pruneDeadClients();
        Bundle data = new Bundle();
        data.putString(strings[7], namespacedKey);
        data.putLong(strings[6], timestamp);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);
        // Example: the key's recorded pids are {200} and the clients are 100 (this process), 200
        // and 300; only 300 is sent the update.
        for (Map.Entry<Integer, Messenger> pidMessenger : clientMessengers.entrySet()) {
            if (pidMessenger.getKey().equals(pid)) {
                // don't send to self for events originating from within this process
                continue;
            }
            if (isOnlyPid(pidMessenger.getKey(), namespacedKey)) {
                // don't send to process from which the notification came
                continue;
            }
            sendWithRetry(pidMessenger.getValue(), msg);
        }
        // Clears the key's record so the next round of sync requests starts empty and can report a
        // mismatch again.
        getPidsForKey(namespacedKey).clear();
    }
}
