/*
 * Android bound service: each bind builds a Messenger through a MessengerSupplier over this
 * service and hands back that messenger's binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = new MessengerSupplier(this).get();
        // If the supplier yields no Messenger, null is returned and the client receives no binder.
        return messenger != null ? messenger.getBinder() : null;
    }
}
