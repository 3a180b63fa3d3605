/*
 * Gives callers a config, a task factory and a logger, plus a guard against reentry on the same
 * thread. enter marks the current thread active and throws if it already was; exit clears the
 * mark, runs the tasks queued through defer in the order they were added, and then empties the
 * queue. Deferred tasks therefore run only when exit is called, on the thread that calls it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ClientConfig {

    /**
     * Message for the exception that enter throws on reentry.
     */
    private static final String reentryMessage = decode("");

    private Config config;
    private TaskFactory taskFactory;
    private TaskLogger logger;
    /**
     * Kept per thread, so one thread being active does not make enter fail on another.
     */
    private ThreadLocal<Boolean> active = new ActiveFlagLocal(this);
    /**
     * Tasks queued by defer, held until exit runs them and clears the list.
     */
    private List<Runnable> pending = new ArrayList<>();
    static public boolean stopOnError = false;

    public ClientConfig(Config config,
                        TaskFactory taskFactory,
                        TaskLogger logger) {
        this.config = config;
        this.taskFactory = taskFactory;
        this.logger = logger;
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public Config getConfig() {
        return this.config;
    }

    public TaskFactory getTaskFactory() {
        return this.taskFactory;
    }

    public TaskLogger getLogger() {
        return this.logger;
    }

    public void enter() {
        // A second enter on the same thread without an exit in between fails here.
        if (this.active.get()) {
            throw new IllegalStateException(reentryMessage);
        }
        this.active.set(true);
    }

    public void exit() {
        boolean stop = stopOnError;
        // The flag is cleared before the queued tasks run, so a task may itself call enter without
        // failing.
        this.active.set(false);
        for (Runnable task : this.pending) {
            task.run();
            if (stop) {
                break;
            }
        }
        // Cleared after the loop, so the same tasks are not run again by a later exit.
        this.pending.clear();
    }

    public boolean isActive() {
        return this.active.get();
    }

    public void defer(Runnable task) {
        this.pending.add(task);
    }
}
