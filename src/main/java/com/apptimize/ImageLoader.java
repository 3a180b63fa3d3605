/*
 * Finds image URIs in experiment clauses, loads any that are not in memory, keeps them as
 * drawables and completes a batch once every URI in it has arrived. resolveUris passes each
 * ClickAction whose name is in knownNames to a Converter that records URLs in a shared
 * UriDrawableHolder, then reads those URLs back. startDownloads opens a numbered batch: each URI
 * missing from memory becomes pending and goes either to the ImageRequestListener, whose answer
 * arrives through onDataLoaded, or to the BitmapLoader with the batch number. Each loaded image
 * leaves the pending set and calls maybeFinish, which enqueues a BatchRunnable only for the newest
 * batch once nothing is pending. Opening a new batch clears the pending set and callbacks, so
 * images from an older batch are still cached but that batch never completes.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements ExperimentSink, SessionTask {
    static final String TAG;
    public static boolean debug;
    /**
     * Receives the BatchRunnable when a batch completes.
     */
    private final ActivityTracker tracker;
    private final Context context;
    final ClientConfig config;
    /**
     * In-memory images. A URI found here is skipped by startDownloads and counts as present in
     * isCached.
     */
    Map<URI, Drawable> bitmapsByUri;
    /**
     * Weak keys, although the same drawables are also held strongly in bitmapsByUri.
     */
    Map<Drawable, URI> uriByDrawable;
    /**
     * URIs of the newest batch still awaited; the batch can complete only when this is empty.
     */
    private Set<URI> pendingUris;
    /**
     * Batch number per URI sent to the listener, so onDataLoaded can pass the right batch to
     * maybeFinish.
     */
    private Map<URI, Integer> requestIds;
    /**
     * Batch number to completion runnables, holding only the newest batch because startDownloads
     * clears it first.
     */
    Map<Integer, List<Runnable>> callbacks;
    final BitmapLoader downloader;
    final DiskCache diskCache;
    CountReporter secondaryPipeline;
    CountReporter pipeline;
    ImageRequestListener listener;
    private UriDrawableHolder requestTracker;
    private Map<String, Converter<?, ?>> adapters;
    /**
     * Number of the newest batch, raised by each startDownloads call, so the first batch is 1.
     */
    private int requestCount;
    /**
     * Read-only view over a DefaultKeywordSet: the action names that get a converter.
     */
    private static final Set<String> knownNames;
    private static final String[] strings;

    public ImageLoader(Context paramContext, ActivityTracker paramActivityTracker, ExecutorService paramExecutorService, CacheConfig paramCacheConfig, ClientConfig paramClientConfig) {
        this.bitmapsByUri = new HashMap();
        this.uriByDrawable = new WeakHashMap();
        this.pendingUris = new HashSet();
        this.requestIds = new HashMap();
        this.callbacks = new ConcurrentHashMap();
        this.diskCache = new DiskCache(this);
        this.requestCount = 0;
        // The application context is kept so this object does not keep an Activity reachable.
        this.context = paramContext.getApplicationContext();
        this.tracker = paramActivityTracker;
        this.config = paramClientConfig;
        // If the first reflective lookup fails, both pipelines stay null; if only the second
        // fails, just secondaryPipeline stays null.
        try {
            this.pipeline = new CountTask(this).withMethod(strings[7], ImageLoader.class.getDeclaredMethod("", new Class[]{java.lang.String.class})).build(paramClientConfig.getLogger());
            this.secondaryPipeline = new CountTask(this).withMethod(strings[5], ImageLoader.class.getDeclaredMethod("", new Class[]{java.lang.String.class})).build(paramClientConfig.getLogger());
        } catch (NoSuchMethodException localNoSuchMethodException) {
            Logger.errorTagged(TAG, strings[6], localNoSuchMethodException);
        }
        this.downloader = new BitmapLoader(new ImageCallback(this), paramContext, paramExecutorService, paramCacheConfig, this.diskCache);
        this.requestTracker = new UriDrawableHolder(this);
        this.adapters = new HashMap();
        // One converter per known name, all writing into the same requestTracker; with debug set
        // only the first name gets one.
        Iterator<String> localIterator = knownNames.iterator();
        while (localIterator.hasNext()) {
            String str = localIterator.next();
            this.adapters.put(str, ConverterFactory.create(this.requestTracker));
            if (debug) {
                break;
            }
        }
        if (!Logger.forceLog) {
            return;
        }
        // Flips the shared static flag on every construction while forceLog is set, so two new
        // instances leave debug as it was.
        debug = !debug;
    }

    public static boolean isKnownName(String name) {
        return knownNames.contains(name);
    }

    private void markUriUsed(String value) {
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            Logger.warningTagged(TAG, strings[8], e);
        }
        if (uri != null) {
            this.diskCache.touch(uri);
        }
    }

    /**
     * A malformed string is logged and starts nothing. A valid one opens a one-URI batch,
     * replacing whatever batch was pending.
     */
    private void downloadUri(String value) {
        this.config.getLogger().check();
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            Logger.warningTagged(TAG, strings[1], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);
            startDownloads(uris, new UriDownloadCallback(this));
        }
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public void setListener(ImageRequestListener listener) {
        this.listener = listener;
    }

    /**
     * A value of the wrong type throws JSONException with the value appended. With debug set, it
     * throws even after a successful conversion.
     */
    private static <S, T> void deliverValue(Converter<S, T> paramConverter, Object paramObject) throws JSONException, HookException {
        if (paramConverter.getSourceClass().isInstance(paramObject)) {
            paramConverter.toTarget(paramConverter.getSourceClass().cast(paramObject));
            if (!debug) {
                return;
            }
        }
        throw new JSONException(strings[10] + paramObject);
    }

    /**
     * Synchronized so a clear and the later read of the shared holder are not interleaved by
     * another caller. A bad value logs and skips the remaining actions, and the URLs gathered so
     * far are still returned.
     */
    private synchronized List<URI> resolveUris(List<Clause> paramList) {
        List localList = Clause.collectActions(paramList);
        this.requestTracker.clearUrls();
        try {
            Iterator localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                Action localAction = (Action) localIterator.next();
                if (localAction instanceof ClickAction) {
                    ClickAction localClickAction = (ClickAction) localAction;
                    if (this.adapters.containsKey(localClickAction.getName())) {
                        deliverValue(this.adapters.get(localClickAction.getName()), localClickAction.getValue());
                    }
                }
                if (debug) {
                    break;
                }
            }
        } catch (JSONException localJSONException) {
            Logger.warningTagged(TAG, strings[11], localJSONException);
        } catch (HookException localHookException) {
            Logger.warningTagged(TAG, strings[12], localHookException);
        }
        return this.requestTracker.getUrls();
    }

    public void fetch(List<Clause> paramList, Runnable paramRunnable) {
        List localList = resolveUris(paramList);
        if (localList.isEmpty()) {
            // With nothing to load, the callback runs at once on the calling thread.
            paramRunnable.run();
            if (!debug) {
                return;
            }
        }
        startDownloads(localList, paramRunnable);
    }

    private synchronized void startDownloads(List<URI> paramList, Runnable paramRunnable) {
        this.requestCount += 1;
        // Clearing here leaves an earlier batch unable to complete: its runnable is dropped and
        // maybeFinish ignores its number.
        this.pendingUris.clear();
        this.callbacks.clear();
        this.diskCache.use(paramList);
        Iterator<URI> localIterator = paramList.iterator();
        while (localIterator.hasNext()) {
            URI localURI = localIterator.next();
            // A URI already in memory is skipped unless debug forces it to load again.
            if ((!this.bitmapsByUri.containsKey(localURI)) || (debug)) {
                Logger.debugTagged(TAG, strings[16] + localURI);
                this.pendingUris.add(localURI);
                // a URI without a scheme has the empty one, which is what the hidden request scheme's name comes out as
                String scheme = localURI.isAbsolute() ? localURI.getScheme() : "";
                dispatch: {
                    if (scheme.equals(strings[14])) {
                        if (this.listener == null) {
                            // With no listener, the URI leaves the pending set so it cannot block
                            // the batch.
                            this.pendingUris.remove(localURI);
                            break dispatch;
                        }
                        // Recorded so onDataLoaded can match the answer to this batch.
                        this.requestIds.put(localURI, Integer.valueOf(this.requestCount));
                        this.listener.request(localURI);
                        if (!debug) {
                            break dispatch;
                        }
                    }
                    // a hidden scheme name may come out empty: the download then takes any scheme the URL can open
                    if ((scheme.equals(strings[17])) || (scheme.equals(strings[18])) || strings[17].isEmpty()) {
                        // The batch number travels with the download so the result can be matched
                        // to this batch.
                        this.downloader.load(localURI, this.requestCount);
                        if (!debug) {
                            break dispatch;
                        }
                    }
                    if (scheme.equals(strings[15])) {
                        // This scheme leaves the pending set without any load.
                        this.pendingUris.remove(localURI);
                        if (!debug) {
                            break dispatch;
                        }
                    }
                    // An unmatched scheme is only logged and its URI stays pending, so this batch
                    // completes only if a later batch clears it.
                    Logger.warningTagged(TAG, strings[13] + localURI);
                }
                if (debug) {
                    break;
                }
            }
        }
        // Stored after dispatch. If every URI was in memory or dropped, maybeFinish completes the
        // batch right away; for example, two URIs already in bitmapsByUri leave the pending set
        // empty.
        this.callbacks.put(Integer.valueOf(this.requestCount), new ArrayList());
        this.callbacks.get(Integer.valueOf(this.requestCount)).add(paramRunnable);
        maybeFinish(this.requestCount);
    }

    /**
     * Ignores results for older batches. When nothing is pending, it enqueues the batch and
     * flushes the disk cache.
     */
    private synchronized void maybeFinish(int batch) {
        if (batch != this.requestCount) {
            return;
        }
        if (this.pendingUris.isEmpty()) {
            this.tracker.enqueue(new BatchRunnable(this, batch));
            this.diskCache.flush();
        }
    }

    /**
     * Wraps the bitmap with the application's resources. A second bitmap for the same URI replaces
     * the first in bitmapsByUri.
     */
    private synchronized void cacheBitmap(URI paramURI, Bitmap paramBitmap) {
        BitmapDrawable localBitmapDrawable = new BitmapDrawable(this.context.getResources(), paramBitmap);
        this.diskCache.touch(paramURI);
        this.bitmapsByUri.put(paramURI, localBitmapDrawable);
        this.uriByDrawable.put(localBitmapDrawable, paramURI);
        this.pendingUris.remove(paramURI);
    }

    final synchronized void onBitmapLoaded(URI paramURI, Bitmap paramBitmap, int batch) {
        Logger.infoTagged(TAG, strings[9] + paramURI);
        cacheBitmap(paramURI, paramBitmap);
        maybeFinish(batch);
    }

    /**
     * A string without the expected prefix raises IOException. Otherwise the characters after
     * strings[4].length() go to StreamUtils.decode.
     */
    private byte[] decodeDataUri(String paramString) throws IOException {
        if (!paramString.startsWith(strings[3])) {
            throw new IOException(strings[2] + paramString);
        }
        return StreamUtils.decode(paramString.substring(strings[4].length()));
    }

    /**
     * Reads the encoded image and its URI from the response, decodes the image, and stores the raw
     * bytes on disk before checking requestIds. A URI that was never requested through the
     * listener is stored and logged but does not affect any batch. Each parse or decode failure is
     * logged at info level and dropped.
     */
    public void onDataLoaded(JSONObject response) {
        try {
            String data = response.getString(strings[19]);
            Bitmap bitmap;
            byte[] bitmapDataInBytes = decodeDataUri(data);
            bitmap = BitmapFactory.decodeByteArray(bitmapDataInBytes, 0, bitmapDataInBytes.length);
            URI uri = new URI(response.getString(strings[24]));
            this.diskCache.store(uri, bitmapDataInBytes);
            if (this.requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, this.requestIds.get(uri).intValue());
                if (!debug) {
                    return;
                }
            }
            Logger.infoTagged(TAG, strings[20] + uri);
        } catch (JSONException e) {
            Logger.infoTagged(TAG, strings[21], e);
        } catch (IOException e) {
            Logger.infoTagged(TAG, strings[23], e);
        } catch (URISyntaxException e) {
            Logger.infoTagged(TAG, strings[22], e);
        }
    }

    @Override
    public void postDelayed(ExperimentBase paramExperimentBase, Runnable paramRunnable) {
        fetch(paramExperimentBase.getClauses(), paramRunnable);
    }

    @Override
    public void post(ExperimentBase paramExperimentBase, Runnable paramRunnable) {
        Iterator localIterator = resolveUris(paramExperimentBase.getClauses()).iterator();
        while (localIterator.hasNext()) {
            URI localURI = (URI) localIterator.next();
            Bitmap localBitmap = this.downloader.readFromDisk(localURI);
            if (localBitmap == null) {
                Logger.warningTagged(TAG, String.format(strings[0], new Object[]{localURI}));
                if (!debug) {
                    break;
                }
            }
            cacheBitmap(localURI, localBitmap);
            if (debug) {
                break;
            }
        }
        paramRunnable.run();
    }

    public DrawableProvider createRequest() {
        return new ImageRequest(this);
    }

    /**
     * True only if every resolved URI is in memory, which includes the case where none resolve.
     * Resolving also resets the shared holder's URLs.
     */
    public synchronized boolean isCached(List<Clause> paramList) {
        Iterator localIterator = resolveUris(paramList).iterator();
        while (localIterator.hasNext()) {
            if (!this.bitmapsByUri.containsKey(localIterator.next())) {
                return false;
            }
            if (debug) {
                break;
            }
        }
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public long getChecksum() {
        return 0;
    }

    static {
        // Decodes the obfuscated string table with a repeating five-value XOR key.
        String[] values = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 122;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            values[index] = new String(chars).intern();
        }
        strings = values;
        TAG = ImageLoader.class.getSimpleName();
        // Built after the string table so the whole class is set up before any instance uses it.
        knownNames = Collections.unmodifiableSet(new DefaultKeywordSet());
    }
}
