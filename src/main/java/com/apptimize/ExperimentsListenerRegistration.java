/*
 * Registers an experiments-processed listener when run, holding Apptimize.lock for the whole step.
 * If the config store's logIfSwitchedOff check returns true, nothing is registered. Otherwise the
 * listener goes to the live manager, if one exists, and to the static processedListeners list.
 */
package com.apptimize;

final class ExperimentsListenerRegistration implements Runnable {

    private static final String tag = decode("");
    final Apptimize.OnExperimentsProcessedListener listener;

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ExperimentsListenerRegistration(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // With no config store, the check is skipped and registration goes ahead.
            if (Apptimize.configStore != null
                    && Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, tag)) {
                return;
            }
            if (Apptimize.manager != null) {
                Apptimize.manager.addProcessedListener(this.listener);
            }
            // Reached whether or not a manager exists, so the listener is recorded in the list
            // either way.
            Apptimize.processedListeners.add(this.listener);
        }
    }
}
