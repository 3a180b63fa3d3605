/*
 * register collects target methods by name and makes each one accessible. create wraps the target
 * and methods in a SessionProxy and files it in the static registry under the proxy's key,
 * replacing any earlier proxy with that key. lookup and reload read the same registry, always
 * under its lock. A key that is present resolves to its one proxy, while an unknown key stands for
 * every registered proxy.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProxyFactory {
    static Map<String, SessionProxy> proxies = new HashMap<>(); // this process's proxies, under their keys

    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    ProxyFactory(Object target) {
        this.target = target;
    }

    ProxyFactory register(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    SessionProxy create(TaskLogger logger) {
        SessionProxy proxy = new SessionProxy(target, methods, logger);
        synchronized (proxies) {
            proxies.put(proxy.getKey(), proxy);
        }
        return proxy;
    }

    /** The proxy under a key, or every proxy for a key none stands under (under the hidden keys an update's or a
     *  SYNC's key reads null). */
    private static List<SessionProxy> find(Map<String, SessionProxy> registry, String key) {
        synchronized (registry) {
            SessionProxy proxy = registry.get(key);
            // The values are copied inside the lock, so callers can iterate the result without
            // holding it.
            return proxy != null ? Collections.singletonList(proxy) : new ArrayList<>(registry.values());
        }
    }

    /** This process's namespaces for the service's syncer: a key none stands under goes to the proxy whose rule
     *  takes the call's parameters, and is dropped when none does. */
    static MessageFlags lookup() {
        final Map<String, SessionProxy> registry = proxies;
        return key -> {
            final List<SessionProxy> found = find(registry, key);
            // A single result is returned directly without the replay check, whether it is the
            // key's own proxy or the only registered one. Otherwise, each candidate's replay is
            // tried in the copied order. The first that accepts supplies the stamp and becomes the
            // state. When none accepts, or none exists, the stamp is 0 and the state does nothing.
            return found.size() == 1 ? found.get(0) : new NamespaceSync() {
                private State taker = () -> { };

                @Override
                public long computeStamp(String ruleId, Object[] params) {
                    for (SessionProxy proxy : found) {
                        if (proxy.replay(ruleId, params)) {
                            taker = proxy;
                            return proxy.getChecksum();
                        }
                    }
                    return 0;
                }

                @Override
                public State getState() {
                    return taker;
                }
            };
        };
    }

    static void reload(String key) {
        // An unknown key reloads every registered proxy.
        for (SessionProxy proxy : find(proxies, key)) {
            proxy.reload();
        }
    }
}
