/*
 * Stores property factories by the name of the view class their setter targets and then by
 * property id, and can hook each factory's setter so a BindingFactory listener is reached through
 * HookCallback. Lookups walk from a view's runtime class up through its superclasses, so a factory
 * on a base class also serves subclasses, while one on a subclass wins for the same id.
 * setListener must be called before registerAndHook or hook, because applyHook installs hooks only
 * when a listener is present and otherwise logs a warning. The maps are plain HashMaps with no
 * synchronization.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewActionRegistry {
    public static final String tag;
    private static final String[] messages;

    /**
     * Keyed by Class.getName; registering the same id again for the same class replaces the
     * earlier factory.
     */
    private final Map<String, Map<String, PropertyFactory<?, ?, ?>>> handlersByClass = new HashMap();
    private BindingFactory listener;

    /**
     * Warns only when the factory's value class is a Drawable or ViewType and ImageLoader does not
     * know its id; registration goes ahead either way.
     */
    private static void warnUnsupportedView(PropertyFactory<?, ?, ?> propertyFactory) {
        Class valueClass = propertyFactory.getReader().getTargetClass();
        if ((Drawable.class.isAssignableFrom(valueClass) || ViewType.class.isAssignableFrom(valueClass)) && !ImageLoader.isKnownName(propertyFactory.getId())) {
            Logger.warning(tag, messages[1] + propertyFactory.getId() + messages[0]);
        }
    }

    public PropertyFactory register(PropertyFactory<?, ?, ?> propertyFactory) {
        // When Logger.forceLog is set, each registration raises the shared ActionType.controlFlag
        // by one, which changes the paths taken in applyHook and collectActions.
        int controlFlag = ActionType.controlFlag;
        String viewTypeName = propertyFactory.getSetter().getViewClass().getName();
        ViewActionRegistry.warnUnsupportedView(propertyFactory);
        // The inner map is created on the first registration for a view class.
        if (!this.handlersByClass.containsKey(viewTypeName)) {
            this.handlersByClass.put(viewTypeName, new HashMap<String, PropertyFactory<?, ?, ?>>());
        }
        this.handlersByClass.get(viewTypeName).put(propertyFactory.getId(), propertyFactory);
        if (Logger.forceLog) {
            controlFlag++;
            ActionType.controlFlag = controlFlag;
        }
        return propertyFactory;
    }

    private void applyHook(PropertyFactory<?, ?, ?> propertyFactory, Method bindingMethod) {
        // With a listener the hook is installed and the method recorded on the factory; with
        // controlFlag at zero that ends the call, otherwise the warning below is logged too.
        if (this.listener != null) {
            MethodHooks.registerWhenEnabled(bindingMethod, new HookCallback(this.listener, propertyFactory, bindingMethod));
            propertyFactory.setHookedMethod(bindingMethod);
            if (ActionType.controlFlag == 0) {
                return;
            }
        }
        Logger.warning(tag, messages[2]);
    }

    /**
     * register runs first, so the factory is stored and findable even when getMethod throws
     * NoSuchMethodException; that case is logged and the factory comes back unhooked.
     */
    public <S, T, V extends View> PropertyFactory<S, T, V> registerAndHook(PropertyFactory<S, T, V> propertyFactory) {
        this.register(propertyFactory);
        try {
            this.applyHook(propertyFactory, propertyFactory.getSetter().getMethod());
        }
        catch (NoSuchMethodException e) {
            Logger.error(tag, messages[6] + propertyFactory.getId(), e);
        }
        return propertyFactory;
    }

    /**
     * Hooks an explicitly given method, for cases where the factory's setter spec is not the
     * method to intercept.
     */
    public void hook(PropertyFactory<?, ?, ?> propertyFactory, Method bindingMethod) {
        this.applyHook(propertyFactory, bindingMethod);
    }

    public PropertyFactory<?, ?, ?> findHandler(Object object, String propertyId) {
        // The object must be non-null, since its runtime class starts the search.
        return this.findHandlerInHierarchy(object.getClass(), propertyId);
    }

    /**
     * Recursion ends when getSuperclass returns null past Object; for a subclass of
     * AutoCompleteTextView without its own entry, the search checks the subclass name, then
     * AutoCompleteTextView, and returns the first factory with the id, or null if no level has it.
     */
    private PropertyFactory<?, ?, ?> findHandlerInHierarchy(Class<?> viewClass, String propertyId) {
        if (viewClass == null) {
            return null;
        }
        Map<String, PropertyFactory<?, ?, ?>> classScopedHandlers = this.handlersByClass.get(viewClass.getName());
        if (classScopedHandlers != null && classScopedHandlers.containsKey(propertyId)) {
            return classScopedHandlers.get(propertyId);
        }
        return this.findHandlerInHierarchy(viewClass.getSuperclass(), propertyId);
    }

    /**
     * Collects one JSON object per factory at every level of the view's class chain, most specific
     * class first; within a level the order follows HashMap iteration and is unspecified.
     */
    public JSONArray collectActions(View view) {
        int controlFlag = ActionType.controlFlag;
        Class<?> viewClass = view.getClass();
        JSONArray actions = new JSONArray();
        while (viewClass != null) {
            Map<String, PropertyFactory<?, ?, ?>> classHandlers = this.handlersByClass.get(viewClass.getName());
            if (classHandlers != null || controlFlag != 0) {
                for (PropertyFactory<?, ?, ?> handler : classHandlers.values()) {
                    try {
                        JSONObject action = handler.toJson(view);
                        // A factory that yields null is logged at verbose level and left out of
                        // the array while controlFlag is zero.
                        if (action == null) {
                            Logger.verbose(ViewActionRegistry.tag, String.format(messages[5], handler.getId(), view));
                            if (controlFlag == 0) {
                                continue;
                            }
                        }
                        actions.put(action);
                    }
                    catch (JSONException e) {
                        // A JSON error skips only this factory; the rest of the level is still
                        // processed.
                        Logger.debug(ViewActionRegistry.tag, String.format(messages[3], handler.getId(), view), e);
                    }
                    catch (HookException e) {
                        // DrawableMessageException is dropped silently unless Config.verbose is
                        // set; other HookExceptions are always logged as errors.
                        if (e instanceof DrawableMessageException && !Config.verbose && controlFlag == 0) {
                            continue;
                        }
                        Logger.error(ViewActionRegistry.tag, String.format(messages[4], handler.getId(), view), e);
                    }
                    // A nonzero controlFlag ends the inner loop after one factory, and the check
                    // after the superclass step then ends the class walk as well.
                    if (controlFlag != 0) break;
                }
            }
            viewClass = viewClass.getSuperclass();
            if (controlFlag != 0) break;
        }
        return actions;
    }

    public void setListener(BindingFactory listener) {
        this.listener = listener;
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                // Same repeating five-value XOR, here with key 111, 11, 102, 18, 122; position 4
                // uses 122.
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
        // tag and messages are both assigned here, once the table is complete.
        tag = ViewActionRegistry.class.getSimpleName();
    }
}
