package com.apptimize;

class ListenerNotifyTask implements Runnable {
    final ResultsUpdateTask owner;

    ListenerNotifyTask(ResultsUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int stopAfterFirst = DebugFlags.stopAfterFirst;
        for (ResultsListener listener : owner.source.listeners) {
            listener.onResultsChanged(owner.source.getCurrentState(), owner.newResultsV3);
            if (stopAfterFirst != 0) {
                break;
            }
        }
    }
}
