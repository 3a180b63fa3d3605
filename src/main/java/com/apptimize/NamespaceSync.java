/*
 * Computes a stamp for a rule and its parameters, and gives a state with an onSynced callback.
 */
package com.apptimize;

interface NamespaceSync {
    long computeStamp(String ruleId, Object[] params);

    State getState();

    interface State {
        void onSynced();
    }
}
