package com.apptimize;

class ListenerNotifyTask implements Runnable {
    final ResultsUpdateTask owner;

    ListenerNotifyTask(ResultsUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int stopAfterFirst = DebugFlags.stopAfterFirst;
        for (DataListener listener : owner.source.dataListeners) {
            listener.onResultsChanged(owner.source.getCurrentSnapshot(), owner.newResultsV3);
            if (stopAfterFirst != 0) {
                break;
            }
        }
    }
}
