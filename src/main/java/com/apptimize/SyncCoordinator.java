/*
 * Keeps a process in step with the process that hosts ApptimizeService, using Android Messengers.
 * attach decides whether this process is remote; if it is, attach creates a reply handler on a
 * looper thread and binds the service. onServiceConnected then registers this process's pid with
 * the service. sendSync forwards a call to the service, and a reply arriving on the handler
 * reloads the namespace it names. Anything sent before the binding connects, or after it drops, is
 * discarded.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

abstract class SyncCoordinator implements ServiceConnection {
    /**
     * Set only by attach; if attach is never called it stays false, so isRemote reports false.
     */
    private boolean remote;
    /**
     * Null until the binding connects, and null again after it drops; send reads it once into a
     * local so that a disconnect in between cannot change it mid-send.
     */
    private Messenger service;
    /**
     * Set only in a remote process; every outgoing message carries it, giving the service a way to
     * reply.
     */
    private Messenger replyTo;

    abstract Messenger getServiceMessenger();

    abstract void onSyncRequest(Message msg);

    abstract void onBroadcast(Message msg);

    abstract void broadcastUpdate(String key, long timestamp);

    /** In a process that does not host the SDK's service, binds the service to keep in step with it. */
    final void attach(Context context) {
        String host = DeviceInfo.getServiceProcessName(context, ApptimizeService.class.getName());
        // An empty host name counts as local, as does a host name equal to this process's name;
        // only a different, non-empty name makes this process remote.
        remote = !host.isEmpty() && !host.equals(DeviceInfo.getCurrentProcessName(context));
        if (remote) {
            // Replies are handled by onServiceMessage on the looper that LooperThread.create
            // provides, not on the thread that called attach.
            replyTo = new Messenger(new Handler(LooperThread.create().getLooper(), this::onServiceMessage));
            // BIND_AUTO_CREATE starts the service if it is needed; the outcome arrives through
            // this object's ServiceConnection methods.
            context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    /** True in a process that does not host the SDK's service. */
    final boolean isRemote() {
        return remote;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        Bundle data = new Bundle();
        data.putInt("", Process.myPid()); // the service's keys are hidden strings, which come out empty
        // The first message on a new binding registers this process's pid; send attaches replyTo,
        // so the service has a route back to this process.
        send(ClickHandler.REGISTER, data);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Hands a call made in this process to the service's process, which makes it too. */
    final void sendSync(String key, String ruleId, long stamp, Object[] params) {
        Bundle data = new Bundle();
        data.putString("", key);
        data.putString("", ruleId);
        data.putLong("", stamp);
        data.putInt("", Process.myPid());
        data.putSerializable("", params); // last: under the hidden keys the last value is the one the service reads
        send(ClickHandler.SYNC, data);
    }

    /**
     * Drops the message when no service is bound. A RemoteException, for example when the service
     * process has died, is logged and the message is lost, with no retry.
     */
    private void send(int what, Bundle data) {
        Messenger to = service;
        if (to == null) {
            return;
        }
        // Message.obtain takes a message from Android's shared pool instead of allocating a new
        // one.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
        } catch (RemoteException e) {
            Logger.errorTagged(ExperimentSyncer.TAG, "", e);
        }
    }

    /**
     * Returning true marks every message as handled, so codes other than the reload code are
     * consumed and ignored.
     */
    private boolean onServiceMessage(Message msg) {
        if (msg.what == 1) { // another process changed a namespace: take it from the store again
            ProxyFactory.reload(msg.getData().getString(""));
        }
        return true;
    }
}
