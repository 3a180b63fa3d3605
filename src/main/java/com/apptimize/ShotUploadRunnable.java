/*
 * Uploads one bitmap and its view hierarchy through the listener. On a non-null response, it
 * passes the response to the listener and advances the listener's upload count. A LoadException
 * instead asks the listener's retry scheduler to schedule with a delay of 200.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ShotUploadRunnable implements Runnable {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ImageListener listener;

    ShotUploadRunnable(ImageListener listener, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.listener = listener;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int nextCount = this.listener.uploadCount + 1;
            JSONObject response = this.listener.upload(this.shotBitmap, this.listener.compressor, nextCount, this.viewHierarchy);
            if (response != null) {
                this.listener.onResponse(response);
                // The count only moves after a non-null response. For example, with a count of 3
                // the upload is sent as 4, and if it fails or returns null the count stays 3, so
                // the next attempt sends 4 again.
                this.listener.uploadCount = nextCount;
            }
        } catch (LoadException e) {
            this.listener.retryScheduler.schedule(200L);
        }
    }
}
