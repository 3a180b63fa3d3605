/*
 * Wraps one target object and a map of its methods so that calls on it can be mirrored between
 * processes. dispatch takes a method name, a stamp and arguments: a process whose TaskLogger is
 * off forwards the call through the SyncCoordinator, while one with it on broadcasts the stamp.
 * replay runs a call received from elsewhere with replaying set, so its own dispatch is not sent
 * back. The proxy is also its own NamespaceSync.State, returning the target's checksum after a
 * replay and broadcasting it on onSynced.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

final class SessionProxy implements NamespaceSync, NamespaceSync.State {
    private final Object target;
    /**
     * Method name or rule id to method; only names in this map are dispatched or replayed.
     */
    private final Map<String, Method> methods;
    private final TaskLogger logger;
    /**
     * May be null, and then dispatch, checkpoint and onSynced send nothing.
     */
    private final SyncCoordinator client = Apptimize.getClient(); // of the process that made the proxy
    /**
     * True while replay invokes a method; it is an instance flag, so any dispatch on this proxy
     * during that time, from any thread, is suppressed.
     */
    private boolean replaying;

    SessionProxy(Object target, Map<String, Method> methods, TaskLogger logger) {
        this.target = target;
        this.methods = methods;
        this.logger = logger;
    }

    String getKey() {
        // Keyed by the target's runtime class name, so proxies over two targets of one class share
        // a key.
        return target.getClass().getName();
    }

    void dispatch(String name, long stamp, Object[] args) {
        // Names outside the map and calls made during a replay are ignored.
        if (methods.containsKey(name) && !replaying) {
            // a process that does not keep the store hands the call to the one that does
            if (client != null && !logger.isEnabled()) {
                client.sendSync(getKey(), name, stamp, args);
            } else {
                // Also reached when client is null, and broadcast then sends nothing.
                broadcast(getKey(), stamp);
            }
        }
    }

    void checkpoint(long stamp) {
        broadcast(getKey(), stamp);
    }

    private void broadcast(String key, long stamp) {
        // Only the process whose logger is enabled announces stamps.
        if (client != null && logger.isEnabled()) {
            client.broadcastUpdate(key, stamp);
        }
    }

    /** Makes a call that another process made; false when no rule of this proxy takes its parameters. */
    boolean replay(String ruleId, Object[] params) {
        Method named = methods.get(ruleId);
        // A known rule id tries only its own method; otherwise every method is tried in the map's
        // order until one accepts the parameters.
        for (Method method : named != null ? Collections.singleton(named) : methods.values()) {
            // Holding the target's monitor serialises replays on the same target.
            synchronized (target) {
                replaying = true; // the call's own dispatch is not sent back
                try {
                    // invoke throws IllegalArgumentException itself when the parameters don't fit,
                    // which moves the loop on to the next method; an exception thrown inside the
                    // method arrives wrapped as InvocationTargetException instead.
                    method.invoke(target, params);
                    return true;
                } catch (IllegalArgumentException e) {
                    // not this rule's parameters
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failure inside the call still counts as handled, so no other method is
                    // tried.
                    Logger.error(ExperimentSyncer.TAG, ruleId, e);
                    return true;
                } finally {
                    replaying = false;
                }
            }
        }
        // Also reached when the map is empty.
        return false;
    }

    /**
     * Needs a SessionTask target, as getChecksum does; any other target makes the cast throw
     * ClassCastException.
     */
    void reload() {
        ((SessionTask) target).start();
    }

    long getChecksum() {
        return ((SessionTask) target).getChecksum();
    }

    @Override
    public long computeStamp(String ruleId, Object[] params) {
        // The checksum is returned whether or not any method took the parameters.
        replay(ruleId, params);
        return getChecksum();
    }

    @Override
    public State getState() {
        return this;
    }

    @Override
    public void onSynced() {
        // Unlike broadcast, this does not check whether the logger is enabled.
        if (client != null) {
            client.broadcastUpdate(getKey(), getChecksum());
        }
    }
}
