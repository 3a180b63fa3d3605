/*
 * Looks up PopupWindow and Dialog methods by reflection and registers fallback hooks for them with
 * MethodHooks, passing each hook this object. The constructor installs the popup hooks first and
 * then the dialog hooks, and each group sits in its own try block. Method names come from the
 * strings table. If a lookup in a group fails, the failure is reported through the client config
 * and logged. Hooks after the failed lookup in that group stay unregistered, while hooks before it
 * stay registered.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DialogWindowHooks
{

    static final String TAG = DialogWindowHooks.class.getSimpleName();

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")};

    /**
     * Filled by addListener; being a plain ArrayList, it has no thread-safety of its own.
     */
    List<ViewListener> listeners = new ArrayList<>();

    private ClientConfig config;

    /**
     * config must be assigned before the hooks install, because their catch blocks report through
     * it.
     */
    public DialogWindowHooks(ActivityTracker activityTracker, ClientConfig config) {
        this.config = config;

        installPopupHooks();
        installDialogHooks();
    }

    public void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    private void installPopupHooks() {
        try
        {
            // Looks up a PopupWindow method that takes WindowManager.LayoutParams; if it is
            // missing, the dismiss hook below is never registered.
            Method layoutParamsMethod = PopupWindow.class.getDeclaredMethod(strings[4], WindowManager.LayoutParams.class);
            MethodHooks.registerFallback(layoutParamsMethod, new PopupWindowParamsHook(this));

            Method dismissMethod = PopupWindow.class.getDeclaredMethod(strings[5]);
            MethodHooks.registerFallback(dismissMethod, new PopupDismissHandler(this));
        }
        catch (NoSuchMethodException e)
        {
            // Reports REFLECTION_FAILURE before logging, so the failure reaches the config's error
            // reporting as well as the log.
            config.getConfig().report(ErrorCode.REFLECTION_FAILURE, e);
            Logger.error(TAG, strings[3], e);
        }
    }

    private void installDialogHooks() {
        try
        {
            // The first Dialog hook is registered before the second lookup, so a missing second
            // method leaves the first hook in place.
            MethodHooks.registerFallback(Dialog.class.getDeclaredMethod(strings[2]), new DialogHook(this));

            MethodHooks.registerFallback(Dialog.class.getDeclaredMethod(strings[0]), new DialogStateHook(this));
        }
        catch (NoSuchMethodException e)
        {
            config.getConfig().report(ErrorCode.REFLECTION_FAILURE, e);
            Logger.error(TAG, strings[1], e);
        }
    }

    // Reverses the XOR obfuscation of this class's string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
