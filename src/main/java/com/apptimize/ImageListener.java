package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

// takes the screenshots of the live preview; ShotUploadRunnable uploads one
public abstract class ImageListener {
    int uploadCount;
    ImageCompressor captureSettings;

    protected ImageListener(ImageCompressor captureSettings) {
        this.captureSettings = captureSettings;
    }

    // uploads the shot (numbered count) with the view tree; returns the reply, or null
    abstract JSONObject upload(Bitmap shot, ImageCompressor compressor, int count, JSONArray viewHierarchy) throws LoadException;

    abstract void onResponse(JSONObject response);

    abstract void retryAfter(long delayMillis);
}
