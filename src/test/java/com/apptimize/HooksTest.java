/*
 * Exercises MethodHooks, the layer that routes calls on hooked methods to registered interceptors
 * and method handlers. Each test either starts the SDK with no FeatureToggle installed, or
 * reflectively puts a FeatureToggle into MethodHooks' static installer field so that registrations
 * reach it. Dispatch is then driven directly through callHooked, given a target, the Method, the
 * call's own result and its arguments. The last test links hooks to the SDK: handlers built on the
 * AttributeBinder turn calls on Analytics into imported events and attribute changes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HooksTest {
    /** Stands for a third-party analytics library whose methods the hooking module would hook. */
    public static class Analytics {
        public void logEvent(String name) {}
        public void setProperties(Object properties) {}
        public void reset() {}
        public void call(String arg) {}
        public int count() { return 1; }
        public void fail() {}
        public void untouched() {}
    }

    /**
     * Methods the installed FeatureToggle was asked to hook, in order. onInvoke appends here, so a
     * method listed once after two registrations shows the second registration did not hook it
     * again.
     */
    private final List<Method> hooked = new ArrayList<>();

    /**
     * Starts the SDK with a null server and third-party event importing set as asked; every caller
     * here passes true.
     */
    private static void start(boolean importEvents) throws Exception {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setThirdPartyEventImportingEnabled(importEvents);
        SdkTestSupport.startUp(null, "key", options);
    }

    /** The hooking module cannot run here: a stand-in for it records which methods it is asked to hook. */
    private void installModuleStandIn(FeatureToggle module) throws Exception {
        // The installer field is private and static, so it is set by reflection with a null
        // receiver, and whatever is put there stays for later tests until tearDown clears it.
        Field installer = MethodHooks.class.getDeclaredField("installer");
        installer.setAccessible(true);
        installer.set(null, module);
    }

    private void installModuleStandIn() throws Exception {
        // A FeatureToggle that allows hooking in every mode and reports itself active; instead of
        // hooking, it records each method it is handed in hooked.
        installModuleStandIn(new FeatureToggle() {
            public boolean isAllowed(boolean testMode) { return true; }
            public void onInvoke(Method method, int argc, boolean testMode) { hooked.add(method); }
            public boolean isActive() { return true; }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the field keeps one test's FeatureToggle from reaching the next; the first test
        // expects MethodHooks to find none installed.
        installModuleStandIn(null);
    }

    /**
     * Each call is recorded as [interceptor, method name, target, argument list], so a test can
     * check which interceptor ran, in what order, and that the target and arguments came through
     * unchanged.
     */
    private static Interceptor recorder(List<Object> calls) {
        return new Interceptor() {
            public void invoke(Method method, Object target, Object[] args) {
                calls.add(Arrays.asList(this, method.getName(), target, Arrays.asList(args)));
            }
        };
    }

    @Test
    public void startWithoutHookingModuleReportsHooksUnsupportedAndGoesOn() throws Exception {
        // No FeatureToggle is installed here, so MethodHooks reports itself disabled and
        // HOOKS_UNSUPPORTED is logged, yet start still builds the manager and the attribute
        // binding.
        start(true);
        assertFalse(MethodHooks.isEnabled());
        assertFalse(MethodHooks.isReadyToSend());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(ErrorCode.HOOKS_UNSUPPORTED.name())));
        assertNotNull(Apptimize.manager);
        assertNotNull(Apptimize.attributeBinding);
        // Registration as the SDK does it is skipped, not crashed, and nothing gets dispatched
        List<Object> calls = new ArrayList<>();
        MethodHooks.registerHierarchy(Analytics.class, "untouched", recorder(calls));
        MethodHooks.callHooked(new Analytics(), Analytics.class.getMethod("untouched"), null);
        assertEquals(0, calls.size());
    }

    @Test
    public void interceptorsOnAMethodReceiveTheHookedCall() throws Exception {
        installModuleStandIn();
        Method call = Analytics.class.getMethod("call", String.class);
        List<Object> calls = new ArrayList<>();
        Interceptor first = recorder(calls);
        Interceptor second = recorder(calls);
        // The third argument matches the parameter count of each method registered in these tests:
        // 1 for call(String), setAlpha(float), logEvent and setProperties, and 0 for count(),
        // fail() and reset().
        MethodHooks.registerInterceptor(call, first, 1, false);
        MethodHooks.registerInterceptor(call, second, 1, false);
        assertEquals(Collections.singletonList(call), hooked); // the module hooks a method once

        Analytics target = new Analytics();
        // callHooked hands back the result it was given, "result", after both interceptors have
        // run in registration order with the same target and arguments.
        assertEquals("result", MethodHooks.callHooked(target, call, "result", "x"));
        assertEquals(Arrays.asList(Arrays.asList(first, "call", target, Arrays.asList("x")),
                Arrays.asList(second, "call", target, Arrays.asList("x"))), calls);
    }

    @Test
    public void dispatchRules() throws Exception {
        installModuleStandIn();
        Analytics target = new Analytics();
        // A handler replaces the result and the interceptors are not called
        Method count = Analytics.class.getMethod("count");
        List<Object> calls = new ArrayList<>();
        MethodHooks.registerInterceptor(count, recorder(calls), 0, false);
        // The handler receives the call's result and returns a new one. callHooked is given 1, the
        // handler returns 1 + 41 = 42, and that is what the caller sees.
        MethodHooks.registerMethodHandler(count, (method, receiver, result) -> (Integer) result + 41);
        assertEquals(42, MethodHooks.callHooked(target, count, 1));
        assertEquals(0, calls.size());

        // A failing interceptor leaves the call's own result; the call guard counts only inside a hooked call
        Method fail = Analytics.class.getMethod("fail");
        boolean[] inside = {false};
        MethodHooks.registerInterceptor(fail, new Interceptor() {
            public void invoke(Method method, Object receiver, Object[] args) {
                // Records whether the guard reports a hooked call while this interceptor runs,
                // then throws.
                inside[0] = MethodHooks.isInHookedCall();
                throw new IllegalStateException("broken interceptor");
            }
        }, 0, false);
        // No exception reaches the caller: the given result "kept" comes back, inside[0] shows the
        // guard was set during dispatch, and after return it is reset.
        assertEquals("kept", MethodHooks.callHooked(target, fail, "kept"));
        assertTrue(inside[0]);
        assertFalse(MethodHooks.isInHookedCall());

        // While view hooks are suspended, a call on a View returns its result without dispatch
        Method setAlpha = View.class.getMethod("setAlpha", float.class);
        // The same calls list is reused; it is still empty because the count handler kept its
        // interceptor from running.
        MethodHooks.registerInterceptor(setAlpha, recorder(calls), 1, false);
        View view = new View(RuntimeEnvironment.getApplication());
        MethodHooks.suspendViewHooks();
        assertEquals("r", MethodHooks.callHooked(view, setAlpha, "r", 0.5f));
        assertEquals(0, calls.size());
        MethodHooks.resumeViewHooks();
        // After resume, the same call reaches the interceptor, taking calls from 0 to 1.
        MethodHooks.callHooked(view, setAlpha, "r", 0.5f);
        assertEquals(1, calls.size());
    }

    @Test
    public void thirdPartyCallsImportEventsAndAttributes() throws Exception {
        start(true);
        installModuleStandIn();
        AttributeBinder binder = Apptimize.attributeBinding;
        Method logEvent = Analytics.class.getMethod("logEvent", String.class);
        Method setProperties = Analytics.class.getMethod("setProperties", Object.class);
        Method reset = Analytics.class.getMethod("reset");
        // Each handler is built on the SDK's AttributeBinder and registered on one Analytics
        // method; the assertions below show what each does to events and to APPLICATION
        // attributes.
        MethodHooks.registerInterceptor(logEvent, new EventSendHandler(binder), 1, false);
        MethodHooks.registerInterceptor(setProperties, new FieldSyncHandler(binder), 1, false);
        MethodHooks.registerInterceptor(reset, new ClearStateHandler(binder), 0, false);
        List<Object> events = new ArrayList<>();
        binder.experimentManager.addEventListener(new EventListener() {
            public void sendParticipation(long experimentId) {}
            public void send(String name, SyncKey type, Map<String, Object> parameters) {
                // Only EVENT sends are kept, and only their parameter values. After
                // logEvent("purchase") the list is exactly ["purchase"], so the event's parameters
                // hold the event name as their one value.
                if (type == SyncKey.EVENT) events.addAll(parameters.values());
            }
        });
        Analytics library = new Analytics();

        MethodHooks.callHooked(library, logEvent, null, "purchase");
        assertEquals(Collections.singletonList("purchase"), events);

        // An attribute is set first, so the next two calls can show one leaving it alone and the
        // other clearing it.
        Apptimize.setUserAttribute(AttributeType.APPLICATION, "plan", "gold");
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.getUserAttributes(AttributeType.APPLICATION));
        // An argument without the library's properties field is logged and changes nothing
        MethodHooks.callHooked(library, setProperties, null, new Object());
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.getUserAttributes(AttributeType.APPLICATION));
        // reset empties the APPLICATION attributes, including the one set directly through
        // Apptimize.
        MethodHooks.callHooked(library, reset, null);
        assertEquals(Collections.emptyMap(), Apptimize.getUserAttributes(AttributeType.APPLICATION));
    }
}
