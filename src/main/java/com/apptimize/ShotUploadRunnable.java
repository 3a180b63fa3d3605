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
            JSONObject oracleResponse = ImageListener.access$1000(this.listener, this.shotBitmap, this.listener.captureSettings, nextCount, this.viewHierarchy);
            if (oracleResponse != null) {
                ImageListener.access$500(this.listener, oracleResponse);
                this.listener.uploadCount = nextCount;
            }
        } catch (LoadException e) {
            this.listener.retryScheduler.retryAfter(200L);
        }
    }
}
