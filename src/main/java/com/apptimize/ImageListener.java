/*
 * Builds and uploads dashboard screenshots. start sets running and requests a first update, and
 * reset clears running and the upload count. Each requestUpdate asks the tracker to call perform
 * with the activity. perform draws the decor view into a bitmap and gathers the tracked trees, and
 * the enqueued ShotUploadRunnable then calls upload, which compresses and posts the shot.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the dashboard's screenshot and view-tree report: while the dashboard shows the app, each update takes the resumed
// activity's screen and the tracked trees, and ShotUploadRunnable uploads them, the first shot whole, later ones
// cropped to what changed
class ImageListener implements ActivityAction {
    /**
     * Counts uploads since the last reset; upload compresses the whole shot only when it is handed
     * a count of 1.
     */
    int uploadCount;
    final ImageCompressor compressor;
    /**
     * A task that reruns requestUpdate, so a retry passes through the same running check.
     */
    final RunnableTask retryScheduler;
    private final ViewTrackingManager manager;
    private boolean running;

    ImageListener(ViewTrackingManager manager, ImageCompressor compressor, TaskFactory tasks) {
        this.manager = manager;
        this.compressor = compressor;
        this.retryScheduler = tasks.newRunnableTask(this::requestUpdate);
    }

    void start() {
        synchronized (this) {
            running = true;
        }
        requestUpdate();
    }

    synchronized void reset() {
        running = false;
        uploadCount = 0;
    }

    /**
     * The config's contents are not read; any config just triggers a new shot.
     */
    void handleConfig(JSONObject config) {
        requestUpdate();
    }

    void requestUpdate() {
        synchronized (this) {
            if (!running) {
                return;
            }
        }
        manager.tracker.runWithActivity(this);
    }

    // inside the tracker's run on the activity's thread, so that the trees can be snapshot
    @Override
    public void perform(Activity activity) {
        View screen = activity == null ? null : activity.getWindow().getDecorView();
        // A null activity, or a decor view not yet laid out with a zero size, yields no shot;
        // Bitmap.createBitmap would reject a zero dimension.
        if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0) {
            return;
        }
        // ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 screen makes a bitmap of about
        // 8.3 MB.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        JSONArray tree = new JSONArray();
        try {
            // the resumed activity's tree if it is tracked, and those of the windows and views tracked on their own
            for (Object key : new ArrayList<Object>(manager.entries.keys())) {
                ActivityEntry entry = manager.entries.getValue(key);
                // Example: with activities A (resumed) and B both tracked plus a non-activity key
                // W, the trees of A and W are sent and B's is skipped.
                if (entry != null && (!(key instanceof Activity) || entry == manager.resumedEntry)) {
                    tree.put(entry.toJson());
                }
            }
        } catch (JSONException e) {
            // A tree that fails to serialize drops this whole update, and no shot is enqueued.
            Logger.warning(ViewTrackingManager.TAG, "", e);
            return;
        }
        manager.tracker.enqueue(new ShotUploadRunnable(this, shot, tree));
    }

    // the server's reply, or null when nothing changed since the last shot; a secure window's shot goes at low quality
    JSONObject upload(Bitmap shot, ImageCompressor compressor, int count, JSONArray viewHierarchy) throws LoadException {
        // Only a count of 1 goes through compressWithQuality, passing the FLAG_SECURE bit of the
        // window flags; every other count goes through compressCropped.
        EncodedImage image = count == 1
                ? compressor.compressWithQuality(shot, (manager.windowFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                : compressor.compressCropped(shot);
        if (image == null) {
            return null;
        }
        Rect crop = image.crop;
        JsonReply reply = new JsonReply();
        try {
            // The crop is sent as [left, top, right, bottom], and the JPEG bytes as one unwrapped
            // Base64 string.
            JSONObject body = new JSONObject()
                    .put("image", Base64.encodeToString(image.jpeg.toByteArray(), Base64.NO_WRAP))
                    .put("crop", new JSONArray().put(crop.left).put(crop.top).put(crop.right).put(crop.bottom))
                    .put("scale", image.scale).put("blur", image.blur).put("count", count).put("tree", viewHierarchy);
            manager.serverClient.postJson(manager.serverClient.settings.url + "/screenshot", body.toString(), reply);
        } catch (JSONException e) {
            throw new LoadException(e.getMessage());
        }
        // The reply is read as soon as postJson returns. Not-modified and skipped replies leave
        // failed false and result null, so those cases return null.
        if (reply.failed) {
            throw new LoadException(ViewTrackingManager.TAG);
        }
        return reply.result;
    }

    void onResponse(JSONObject response) {
        Logger.debug(ViewTrackingManager.TAG, response.toString());
    }

    /** A JSON answer of the server, or whether the request failed. */
    static final class JsonReply implements ResponseCallback<JSONObject> {
        JSONObject result;
        boolean failed;

        public void onSuccess(JSONObject result, HttpURLConnection connection) {
            this.result = result;
        }

        public void onNotModified() {
        }

        public void onSkipped() {
        }

        public void onFailure() {
            failed = true;
        }
    }
}
