package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private byte[] png;
    private String base;

    @Before
    public void serve() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/img.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // built as SdkInitializer builds it
    private ImageLoader newLoader() {
        return new ImageLoader(context, new ActivityTracker(), SdkExecutors.DEFAULT, new CacheConfig(context, false), Apptimize.environment);
    }

    // a variant whose action sets an image property (the image property names are hidden and come out empty)
    private static ExperimentBase variant(String... uris) {
        List<Action> actions = new java.util.ArrayList<>();
        for (String uri : uris) actions.add(new ClickAction("", uri));
        final List<Clause> clauses = Collections.singletonList(new Clause(Collections.<ViewSelector>emptyList(), actions));
        return new ExperimentBase() {
            public int getVersion() { return 1; }
            public List getItems() { return clauses; }
            public String getKey() { return "k"; }
            public List<Clause> getClauses() { return clauses; }
        };
    }

    private File cached(ImageLoader loader, String uri) throws Exception {
        return new File(BitmapLoader.getCacheDir(context), loader.downloader.fileNameFor(new URI(uri)));
    }

    private static void drain() throws Exception {
        SdkExecutors.DEFAULT.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void variantImageIsFetchedCachedOnDiskAndFoundByALaterStart() throws Exception {
        String uri = base + "/img.png";
        ImageLoader loader = newLoader();
        CountDownLatch fetched = new CountDownLatch(1);
        loader.postDelayed(variant(uri), fetched::countDown);
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        assertTrue(loader.isCached(variant(uri).getClauses()));
        assertArrayEquals(png, Files.readAllBytes(cached(loader, uri).toPath()));

        server.stop(0);
        ImageLoader later = newLoader();
        assertFalse(later.isCached(variant(uri).getClauses()));
        CountDownLatch loaded = new CountDownLatch(1);
        later.post(variant(uri), loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertTrue(later.isCached(variant(uri).getClauses()));
        assertEquals(1, hits.get());
    }

    @Test
    public void missingImageIsNotCachedAndCleanerDeletesOnlyUnneededCacheFiles() throws Exception {
        String ok = base + "/img.png", missing = base + "/missing.png";
        File appFile = new File(context.getFilesDir(), "app-data");
        Files.write(appFile.toPath(), new byte[]{1});
        ImageLoader loader = newLoader();
        loader.postDelayed(variant(ok, missing), () -> { });
        drain();
        assertTrue(cached(loader, ok).exists());
        assertFalse(cached(loader, missing).exists());
        assertFalse(loader.isCached(variant(ok, missing).getClauses()));

        loader.downloader.prefetch(Collections.singleton(new URI(ok)));
        drain();
        assertTrue(cached(loader, ok).exists());
        loader.downloader.prefetch(Collections.<URI>emptySet());
        drain();
        assertFalse(cached(loader, ok).exists());
        assertTrue(appFile.exists());
    }
}
