/*
 * Handler that runs on the given looper and passes each whole Message to the ExperimentSyncer
 * method chosen by its what code.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ClickHandler extends Handler {
    /**
     * Codes that senders must put in Message.what; they have to stay in step with whatever code
     * builds these messages.
     */
    static final int REGISTER = 1;
    static final int SYNC = 2;
    static final int BROADCAST = 3;
    static final int LEADER_REQUEST = 4;
    static final int LEADER_RELEASE = 5;

    final ExperimentSyncer syncer;

    ClickHandler(ExperimentSyncer syncer, Looper looper) {
        super(looper);
        this.syncer = syncer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REGISTER:
                syncer.registerClient(msg);
                break;
            case SYNC:
                syncer.onSyncRequest(msg);
                break;
            case BROADCAST:
                syncer.onBroadcast(msg);
                break;
            case LEADER_REQUEST:
                syncer.handleLeaderRequest(msg);
                break;
            case LEADER_RELEASE:
                syncer.handleLeaderRelease(msg);
                break;
            default:
                // Any code outside 1 to 5 reaches Handler's own handleMessage, which does nothing
                // for a plain Handler.
                super.handleMessage(msg);
        }
    }
}
