/*
 * On each intercepted call, the target is cast to a PopupWindow. Every listener registered with
 * the owner then gets its own ValueHolder wrapping the popup, together with the popup's content
 * view.
 */
package com.apptimize;

import android.widget.PopupWindow;
import java.lang.reflect.Method;

/**
 * Tells the listeners of DialogWindowHooks that a popup window is showing its view.
 */
final class PopupWindowParamsHook extends Interceptor {
    final DialogWindowHooks owner;

    PopupWindowParamsHook(DialogWindowHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        PopupWindow popup = (PopupWindow) target;
        for (ViewListener listener : owner.listeners) {
            listener.onViewEvent(new ValueHolder(popup), popup.getContentView());
        }
    }
}
