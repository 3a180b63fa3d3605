/*
 * Checks visual changes: variant clauses pick live views by class and position and set their
 * properties, a later set replaces the earlier one, and a value the app sets through a hooked
 * setter is written back over. A developer-mode test pairs with a stub dashboard through a
 * clipboard token and checks the screenshot uploads and the image request. A last test checks the
 * cropping of shots on its own. Tests that start the SDK are followed by a reset.
 */
package com.apptimize;

import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * The screen is a LinearLayout holding a TextView that starts at "Old" and one unchecked
     * CheckBox, the two views the variant's clauses target.
     */
    public static class Screen extends Activity {
        TextView title;
        CheckBox agree;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            title = new TextView(this);
            title.setText("Old");
            agree = new CheckBox(this);
            root.addView(title);
            root.addView(agree);
            setContentView(root);
        }
    }

    @After
    public void stop() {
        // Resets the SDK's statics and its count of started activities, so the next test starts
        // from a fresh process state.
        SdkTestSupport.reset();
    }

    // A variant of test 300 whose clauses set the text of the first TextView of its parent and the checked state of
    // any CheckBox (the checked-state property's id is hidden and comes out empty).
    private static ExperimentRecord look(long id, String text, boolean checked) throws Exception {
        // Index 0 picks the first TextView under its parent; null for the CheckBox matches any.
        Clause title = new Clause(Arrays.asList(DescriptorCache.getDescriptor(TextView.class, "", 0)),
                Arrays.<Action>asList(new ClickAction("text", text)));
        Clause agree = new Clause(Arrays.asList(DescriptorCache.getDescriptor(CheckBox.class, "", null)),
                Arrays.<Action>asList(new ClickAction("", checked)));
        return CodeBlockTest.variant(id, 300, "look", "v" + id, new ValueAction(title, RuleSource.EMPTY, RuleContext.EMPTY),
                new ValueAction(agree, RuleSource.EMPTY, RuleContext.EMPTY));
    }

    @Test
    public void variantOverridesReachTheLiveViewsAndANewSetReplacesThem() throws Exception {
        SdkTestSupport.startUp(null, "visual-key", new ApptimizeOptions());
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        CodeBlockTest.apply(look(301, "Hello", true));
        // The overrides arrive asynchronously, so the test polls until both views show them.
        await(() -> screen.title.getText().toString().equals("Hello") && screen.agree.isChecked());
        // Applying the set to the live views counts as participation in the test "look".
        assertTrue(Apptimize.getTestInfo().get("look").userHasParticipated());

        CodeBlockTest.apply(look(302, "World", false));
        // The second set replaces 301's values: the CheckBox goes back to unchecked and the title
        // takes the new text.
        await(() -> screen.title.getText().toString().equals("World") && !screen.agree.isChecked());

        // the app sets the text again: the hooked setter's call (handed on as the hooking module does) writes it back
        ViewTrackingManager viewTrackingManager = Apptimize.viewTrackingManager;
        // The handler for the "text" property of this TextView gives the setter that the hooking
        // module would report.
        PropertyFactory<?, ?, ?> text = viewTrackingManager.getActionRegistry().findHandler(screen.title, "text");
        screen.title.setText("App");
        // Reporting the setter call makes the SDK reapply the active override; idling the main
        // looper runs that write.
        viewTrackingManager.trackMethod(screen.title, text, text.getSetter().getMethod());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("World", screen.title.getText().toString());
    }

    @Test
    public void developerModeUploadsShotsWithTheTreeAndAnswersTheDashboardsImages() throws Exception {
        String token = "0123456789abcdefPAIR"; // the pairing token the developer copied; the app key ends with its start
        StubServer server = new StubServer();
        try {
            // The token is put on the clipboard before the start, where pairing can find it.
            Context app = RuntimeEnvironment.getApplication();
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", token));
            // The stub answers pairing at "/pairing" for this token with an empty JSON object.
            server.setPairing("/pairing", token, "{}");
            server.setImagePath("/image");
            // The app key is "app-" followed by the token's first 12 characters, which gives
            // "app-0123456789ab".
            SdkTestSupport.startUp(server, "app-" + token.substring(0, 12), new ApptimizeOptions());
            Robolectric.buildActivity(Screen.class).setup();
            // Waits up to 10 s for one dashboard connection to open at the stub server.
            assertTrue(server.awaitDashboardConnections(1, 10000));
            await(() -> Apptimize.manager.getConnector().isConnected());

            // a dashboard message starts the report: the first shot whole, the next cropped to what changed
            server.sendToDashboardClients("{}");
            // The test needs at least two shots: the first whole, the second cropped.
            await(() -> server.received("/screenshot").size() >= 2);
            List<String> shots = server.received("/screenshot");
            JSONObject first = new JSONObject(shots.get(0));
            JSONObject second = new JSONObject(shots.get(1));
            byte[] jpeg = Base64.getDecoder().decode(first.getString("image"));
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the decoded image is JPEG data.
            assertTrue((jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
            // count numbers the shots in the report; only the first has blur set to true.
            assertEquals(1, first.getInt("count"));
            assertTrue(first.getBoolean("blur"));
            assertTrue(first.getJSONArray("tree").length() > 0);
            assertEquals(2, second.getInt("count"));
            assertFalse(second.getBoolean("blur"));

            // an image without a scheme is the dashboard's: the new set waits for its answer, then is evaluated
            Clause logo = new Clause(Arrays.asList(DescriptorCache.getDescriptor(LinearLayout.class, "", null)),
                    Arrays.<Action>asList(new ClickAction("", "logo")));
            CodeBlockTest.apply(CodeBlockTest.variant(401, 400, "brand", "v", new ValueAction(logo, RuleSource.EMPTY, RuleContext.EMPTY)));
            // The request log shows that the image was fetched with a POST to the stub's image
            // path.
            assertTrue(server.requests().contains("POST /image"));
        } finally {
            // Reset comes before close, so nothing of the SDK is left waiting on the closed
            // server.
            SdkTestSupport.reset();
            server.close();
        }
    }

    @Test
    public void croppedShotsCarryOnlyTheChangedRegion() {
        // The compressor is used alone, without starting the SDK.
        ImageCompressor compressor = new ImageCompressor(new ActivityTracker().newHandle());
        Bitmap frame = Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // The first frame has nothing earlier to compare with, so the crop is the whole frame at
        // half scale: 1400 by 700 gives 700 by 350.
        assertEquals(new Rect(0, 0, 700, 350), compressor.compressCropped(frame).crop);
        // An unchanged second frame yields null, as there is nothing to send.
        assertNull(compressor.compressCropped(frame));
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(frame).drawRect(200, 100, 400, 300, black);
        // The black square spans 200 to 400 by 100 to 300 in the frame; at half scale that is 100
        // to 200 by 50 to 150, and the checks below allow one pixel of slack on each side.
        Rect changed = compressor.compressCropped(frame).crop;
        assertTrue(changed.left >= 99 && changed.left <= 100 && changed.right >= 200 && changed.right <= 201);
        assertTrue(changed.top >= 49 && changed.top <= 50 && changed.bottom >= 150 && changed.bottom <= 151);
    }
}
