/*
 * Runs a callback once the content URIs of an experiment handle are in the dispatcher's cache, and
 * starts background fetches for any URIs that are missing. post and postDelayed both go through
 * dispatch and differ only in whether the runnable still runs after URI lookup fails. The shared
 * Dispatcher supplies the per-key SyncContext map, the content cache, URI registration and the
 * executor that runs each FetchTask.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class CallbackDispatcher implements ExperimentSink {

    final Dispatcher dispatcher;

    CallbackDispatcher(final Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Set once at class load, interned, and used only as the message tag when dispatch logs a
     * failed URI lookup.
     */
    private static final String tag;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 98;
                            break;
                        case 1:
                            key = 110;
                            break;
                        case 2:
                            key = 59;
                            break;
                        case 3:
                            key = 53;
                            break;
                        default:
                            key = 1;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= pos) {
                String value = new String(buffer).intern();
                int at = limit;
                tag = value;
                break;
            }
            state = 0;
        }
    }

    /**
     * SKIP_ON_ERROR means a failed URI lookup drops the runnable without running it.
     */
    @Override
    public void postDelayed(final ExperimentBase expHandle,
                            final Runnable runnable) {
        this.dispatch(expHandle, runnable, RunMode.SKIP_ON_ERROR);
    }

    /**
     * RUN_ON_ERROR means the runnable still runs after a failed URI lookup, so a post always gets
     * its callback.
     */
    @Override
    public void post(ExperimentBase expHandle, Runnable runnable) {
        this.dispatch(expHandle, runnable, RunMode.RUN_ON_ERROR);
    }

    private void dispatch(final ExperimentBase expHandle,
                          final Runnable runnable,
                          final RunMode runMode) {
        int mode = OpaqueFlags.mode;
        // Only ActionFactory handles have content to resolve, so any other handle runs the
        // runnable at once on the calling thread.
        if (!(expHandle instanceof ActionFactory)) {
            runnable.run();
            // nothing to fetch for this handle, just run the runnable
            return;
        }
        Set<String> uris;
        // The SyncContext is looked up by the handle's key and passed with the handle to compute
        // the set of content URIs it needs.
        try {
            uris = Dispatcher.contentUris((ActionFactory) expHandle, findStore(expHandle));
        } catch (final SdkException e) {
            Logger.warningTagged(
                    Dispatcher.TAG,
                    tag,
                    e);
            // On failure, nothing is registered or fetched, and the run mode alone decides whether
            // the callback fires.
            if (runMode == RunMode.RUN_ON_ERROR) {
                runnable.run();
            }
            return;
        }
        // All needed URIs are registered before the cache check, including those already cached.
        dispatcher.registerUris(uris);

        // Works on a copy so that removeAll does not change the uris set that was just registered.
        final Set<String> missingContent = new HashSet<String>(uris);
        missingContent.removeAll(dispatcher.contentCache.keySet());
        // When every URI is already cached, the runnable runs right away on the calling thread.
        if (missingContent.isEmpty()) {
            runnable.run();
            // If no new content, then we can run onDone();
            if (mode == 0) {
                return;
            }
        }

        // One counter is shared by every FetchCompletion created below. For example, if uris is
        // {a, b, c} and only a is cached, missingContent is {b, c}, the counter starts at 2, and
        // two fetches are submitted.
        final AtomicInteger remainingToDownload = new AtomicInteger(
                missingContent.size());

        // Each missing URI gets its own FetchTask, and all of them share the same runnable and run
        // mode.
        for (final String nextUri : missingContent) {
            submitFetch(nextUri, new FetchCompletion(
                    this, remainingToDownload, runnable,
                    runMode));
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * Finds the SyncContext stored in dispatcher.contexts under the handle's key.
     */
    private SyncContext findStore(ExperimentBase expHandle) {
        return dispatcher.contexts.get(expHandle.getKey());
    }

    /**
     * The fetch runs on dispatcher.executor, not on the caller's thread, and onDone is handed to
     * the FetchTask together with this dispatcher.
     */
    private void submitFetch(final String uri,
                             final FetchListener onDone) {

        dispatcher.executor.submit(new FetchTask(
                this, uri, onDone));
    }

}
