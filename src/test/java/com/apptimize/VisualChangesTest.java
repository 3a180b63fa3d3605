package com.apptimize;

import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;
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
        SdkTestSupport.reset();
    }

    // A variant of test 300 whose clauses set the text of the first TextView of its parent and the checked state of
    // any CheckBox (the checked-state property's id is hidden and comes out empty).
    private static ExperimentRecord look(long id, String text, boolean checked) throws Exception {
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
        await(() -> screen.title.getText().toString().equals("Hello") && screen.agree.isChecked());
        assertTrue(Apptimize.getTestInfo().get("look").userHasParticipated());

        CodeBlockTest.apply(look(302, "World", false));
        await(() -> screen.title.getText().toString().equals("World") && !screen.agree.isChecked());

        // the tree is snapshot inside the tracker's run, as the reporter takes it
        ViewTrackingManager vtm = Apptimize.viewTrackingManager;
        JSONObject[] tree = new JSONObject[1];
        vtm.guard.post(() -> {
            try {
                tree[0] = vtm.getActivityEntry(screen).toJson();
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tree[0]);
    }
}
