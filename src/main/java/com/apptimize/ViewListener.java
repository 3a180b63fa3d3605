/*
 * Callbacks that receive the sender and, when a view is shown, the view itself.
 */
package com.apptimize;

import android.view.View;

/**
 * Learns when a dialog or popup window shows a view or goes away.
 */
interface ViewListener {
    void onViewEvent(ValueHolder sender, View view);

    void onEvent(ValueHolder sender);
}
