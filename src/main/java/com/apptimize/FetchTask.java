package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class FetchTask implements Runnable {
    final CallbackDispatcher owner;
    final String uri;
    final FetchListener listener;

    FetchTask(CallbackDispatcher owner, String uri, FetchListener listener) {
        this.owner = owner;
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = false;
        try (InputStream in = new URL(uri).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            owner.dispatcher.contentCache.put(uri, out.toByteArray());
            success = true;
        } catch (IOException e) {
            Logger.warning(Dispatcher.TAG, uri, e);
        }
        listener.onFetched(uri, success);
    }
}
