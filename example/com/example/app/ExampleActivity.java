// Example app: an Activity that sets the SDK up against the server address it is given and calls each feature of the SDK.
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeManager;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeType;
import com.apptimize.InvalidPropertyException;

import java.util.Properties;

public class ExampleActivity extends Activity {
    /** Intent extra: base address of the SDK's server (the runner passes the stand-in's address). */
    public static final String EXTRA_SERVER_URL = "serverUrl";
    /**
     * App key handed to Apptimize.setup and echoed in the log line after it.
     */
    static final String APP_KEY = "example-app-key";
    /**
     * Variant id passed to forceVariant in useSdk and cleared again with clearForcedVariants
     * before useSdk ends.
     */
    static final long FORCED_VARIANT_ID = 4242L;

    /**
     * Apptimize.getValue returns this variable's defaultValue when current() is null, that is,
     * before a manager is set or while switched off.
     */
    private final ApptimizeVar<String> welcomeText = ApptimizeVar.createString("welcomeText", "Hello");
    /**
     * Same fallback as welcomeText: without a manager, getValue returns this variable's
     * defaultValue.
     */
    private final ApptimizeVar<Integer> maxItems = ApptimizeVar.createInteger("maxItems", 10);

    /** The code-block test: the SDK picks the method of the variant, or baseline(). */
    public static class ButtonColorTest extends ApptimizeTest {
        /**
         * Stays null until the SDK calls baseline or variation1; useSdk prints it right after
         * runTest to show which method ran.
         */
        String chosen;

        @Override
        public void baseline() {
            chosen = "baseline";
        }

        public void variation1() {
            chosen = "variation1";
        }
    }

    /**
     * Both listeners live in fields so that useSdk can pass the very same processedListener
     * instance to removeOnExperimentsProcessedListener.
     */
    private final Apptimize.OnExperimentRunListener runListener = (experiment, variant, firstRun) ->
            print("listener: experiment run " + experiment + " / " + variant + " first=" + firstRun);
    private final Apptimize.OnExperimentsProcessedListener processedListener = () ->
            print("listener: experiments processed");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A harmless mistake: a misspelt settings key, checked before it reaches setup.
        Properties settings = new Properties();
        settings.setProperty("cache_timeout", "60000");
        try {
            // If trimProperties rejects the settings with InvalidPropertyException, the catch
            // clears them, so setup receives either the accepted settings or an empty Properties.
            ApptimizeManager.trimProperties(settings);
            print("settings accepted: " + settings);
        } catch (InvalidPropertyException e) {
            print("settings refused by the SDK: " + e.getClass().getSimpleName() + " '" + e.getMessage() + "'");
            settings.clear();
        }

        // The server address is a setting of the SDK.
        com.apptimize.Config.serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
        // Config.serverUrl is set before setup posts its InitTask. getStringExtra gives null when
        // the intent lacks the extra, and that null is what gets stored.
        print("server: " + com.apptimize.Config.serverUrl);

        // Listeners may be added before setup.
        Apptimize.setOnExperimentRunListener(runListener);
        // Both registration calls run their task synchronously rather than queueing it until
        // setup.
        Apptimize.addOnExperimentsProcessedListener(processedListener);

        ApptimizeOptions options = new ApptimizeOptions();
        options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        options.setDeviceName("example-device");
        // setup only stores settings under Apptimize.lock and posts an InitTask to the main
        // looper, so it returns before any initialization has run.
        Apptimize.setup(this, APP_KEY, options, settings);
        print("setup posted for app key " + APP_KEY);

        // Setup runs on the main thread after onCreate; use the SDK once it has run.
        new Handler(Looper.getMainLooper()).post(this::useSdk);
    }

    /**
     * Posted after setup's InitTask on the same main looper, so it runs after that task. Calls
     * such as track that go through whenReady are still queued in pendingCalls if no manager
     * exists yet.
     */
    private void useSdk() {
        print("user id: " + Apptimize.getUserId());

        ButtonColorTest test = new ButtonColorTest();
        // If running the test produces an exception, Apptimize.runTest rethrows it here and the
        // remaining calls are skipped.
        Apptimize.runTest("buttonColor", test);
        print("code-block test 'buttonColor' ran: " + test.chosen);

        print("dynamic variable welcomeText = " + Apptimize.getValue(welcomeText));
        print("dynamic variable maxItems = " + Apptimize.getValue(maxItems));

        Apptimize.track("screen_opened");
        Apptimize.track("button_clicked");
        Apptimize.track("purchase_amount", 19.99);
        print("tracked events screen_opened, button_clicked and value purchase_amount=19.99");

        Apptimize.setUserAttribute(AttributeType.USER_PROPERTIES, "plan", "premium");
        Apptimize.setUserAttribute(AttributeType.USER_PROPERTIES, "age", 33);
        // getUserAttributes yields null when no manager is available, so this line can print null
        // even after the setters above were queued.
        print("user attributes after set: " + Apptimize.getUserAttributes(AttributeType.USER_PROPERTIES));
        Apptimize.clearUserAttributes(AttributeType.USER_PROPERTIES);
        print("user attributes after clear: " + Apptimize.getUserAttributes(AttributeType.USER_PROPERTIES));

        Apptimize.forceVariant(FORCED_VARIANT_ID);
        print("forced variant " + FORCED_VARIANT_ID);
        print("test infos: " + describeTestInfos());
        print("history: " + Apptimize.getHistory());
        Apptimize.clearForcedVariants();
        print("cleared forced variants");

        Apptimize.removeOnExperimentsProcessedListener(processedListener);
        print("removed experiments-processed listener");
    }

    private static String describeTestInfos() {
        java.util.Map<String, com.apptimize.ApptimizeTestInfo> infos = Apptimize.getTestInfo();
        if (infos == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        // With one test named t, variant v and participation, the result is "{ t=v (participated)
        // }"; an empty map gives "{ }".
        infos.forEach((name, info) -> text.append(' ').append(name).append('=')
                .append(info.getEnrolledVariantName()).append(info.userHasParticipated() ? " (participated)" : ""));
        return text.append(" }").toString();
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
