package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        SdkTestSupport.reset(); // stops the activities left started
    }

    // the manager the start builds
    private static ViewTrackingManager manager() throws Exception {
        SdkTestSupport.startUp(null, "visual-key", new ApptimizeOptions());
        return Apptimize.viewTrackingManager;
    }

    // the activity the variant's state belongs to: its only child selector carries the variant's actions
    private static TreeNode activityNode(ViewSelector selector, Action... actions) {
        final Map<ViewSelector, ConfigStore2> children = new HashMap<>();
        List<Action> list = new ArrayList<>();
        Collections.addAll(list, actions);
        children.put(selector, new ConfigStore2(7, list, new ArrayList<Trigger>(), new HashMap<ViewSelector, ConfigStore2>()));
        return new TreeNode() {
            public ConfigStore2 getState() { return new ConfigStore2(1, new ArrayList<Action>(), new ArrayList<Trigger>(), children); }
            public List<ViewSelector> getSelectors() { return new ArrayList<>(); }
            public JSONObject toJson() { return new JSONObject(); }
            public void refreshChildren(boolean parentChange, Set<TreeNode> nodes) { }
        };
    }

    private static JSONObject snapshot(ViewTrackingManager vtm, TreeNode node) {
        final JSONObject[] json = new JSONObject[1];
        vtm.getActivityTracker().post(() -> {
            try {
                json[0] = node.toJson();
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        idle();
        return json[0];
    }

    @Test
    public void variantOverridesAViewPropertyKeepsItAndTheSnapshotShowsIt() throws Exception {
        ViewTrackingManager vtm = manager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        Button title = new Button(activity);
        title.setText("Old");
        root.addView(title);
        activity.setContentView(root);
        vtm.onResumed(activity); // as its lifecycle listener does
        idle();
        // a text property as the program declares its own (their setter names are hidden): registered on TextView, found for a Button
        PropertyFactory<String, CharSequence, TextView> text = vtm.getActionRegistry().registerAndHook(PropertyFactory.create(
                "text", ActionType.TEXT, new StringCharSequenceConverter(), MethodSpec.of(TextView.class, CharSequence.class, "setText")));

        ChildNode binder = vtm.createBinder(title, activityNode(DescriptorCache.getDescriptor(Button.class, "", 0),
                new ClickAction("text", "Hello")), 0);
        binder.rebuild();
        idle();
        assertEquals("Hello", title.getText().toString());
        assertEquals("Hello", vtm.eventValues.value);

        // the app sets the text again: the hooked setter hands the call on, and the override is written back
        title.setText("App");
        vtm.trackMethod(title, text, text.getSetter().getMethod());
        idle();
        assertEquals("Hello", title.getText().toString());

        // the snapshot's keys are hidden and come out empty: the view's property list is what stays under ""
        JSONArray properties = snapshot(vtm, binder).getJSONArray("");
        assertEquals(1, properties.length());
        assertEquals("Hello", properties.getJSONObject(0).getString(""));
    }

    @Test
    public void viewsWithoutOverridesAreLeftAloneAndSnapshotNeedsTheTrackerRunning() throws Exception {
        ViewTrackingManager vtm = manager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView other = new TextView(activity);
        other.setText("Mine");
        activity.setContentView(other);
        vtm.onResumed(activity);
        idle();
        ChildNode binder = vtm.createBinder(other, activityNode(DescriptorCache.getDescriptor(Button.class, "", 0),
                new ClickAction("text", "Hello")), 0);
        binder.rebuild();
        idle();
        assertEquals("Mine", other.getText().toString());
        try {
            binder.toJson();
            fail("snapshot outside the tracker's run");
        } catch (IllegalStateException expected) {
        }
    }

    static class Uploader extends ImageListener {
        final List<EncodedImage> sent = new ArrayList<>();
        JSONArray tree;
        JSONObject reply;
        long retry = -1;
        boolean offline;

        Uploader() {
            super(new ImageCompressor(new ActivityTracker().newHandle()));
        }

        @Override
        JSONObject upload(Bitmap shot, ImageCompressor compressor, int count, JSONArray viewHierarchy) throws LoadException {
            if (offline) throw new LoadException("offline");
            sent.add(compressor.compressWithQuality(shot, false));
            tree = viewHierarchy;
            try {
                return new JSONObject().put("count", count);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        void onResponse(JSONObject response) {
            reply = response;
        }

        @Override
        void retryAfter(long delayMillis) {
            retry = delayMillis;
        }
    }

    @Test
    public void screenshotOfTheActivityIsCompressedAndHandedToTheUploader() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        Uploader uploader = new Uploader();
        JSONArray tree = new JSONArray().put(new JSONObject());

        new ShotUploadRunnable(uploader, shot, tree).run();
        EncodedImage image = uploader.sent.get(0);
        assertSame(tree, uploader.tree);
        assertEquals(1, uploader.reply.getInt("count"));
        assertEquals(1, uploader.uploadCount);
        byte[] jpeg = image.jpeg.toByteArray();
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        assertEquals(700.0 / Math.max(shot.getWidth(), shot.getHeight()), image.scale, 1e-9);
        assertEquals(700, Math.max(image.crop.width(), image.crop.height()));

        uploader.offline = true;
        new ShotUploadRunnable(uploader, shot, tree).run();
        assertEquals(200L, uploader.retry);
        assertEquals(1, uploader.uploadCount);
    }

    @Test
    public void croppedShotsCarryOnlyTheChangedRegion() {
        ImageCompressor compressor = new ImageCompressor(new ActivityTracker().newHandle());
        Bitmap frame = Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        assertEquals(new Rect(0, 0, 700, 350), compressor.compressCropped(frame).crop);
        assertNull(compressor.compressCropped(frame));
        new Canvas(frame).drawRect(200, 100, 400, 300, solid(Color.BLACK));
        Rect changed = compressor.compressCropped(frame).crop;
        assertTrue(changed.left >= 99 && changed.left <= 100 && changed.right >= 200 && changed.right <= 201);
        assertTrue(changed.top >= 49 && changed.top <= 50 && changed.bottom >= 150 && changed.bottom <= 151);
    }

    private static android.graphics.Paint solid(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }
}
