/*
 * Checks the image cache behind image-setting visual changes. Images that a set's actions point at
 * are downloaded into BitmapLoader's cache directory under a name made from the URI. A newer set
 * deletes the images it no longer uses and leaves other files there, and a missing image is never
 * cached. A StubServer serves one small PNG under two paths. Tests hand sets straight to the
 * ExperimentManager or to an ImageLoader, then wait on the current snapshot or on
 * SdkExecutors.DEFAULT.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private byte[] png;
    private String base;

    @Before
    public void serve() throws Exception {
        // A 4x3 ARGB bitmap filled red and compressed to PNG. Both paths serve these same bytes,
        // so a cached file can be compared byte for byte with png.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server = new StubServer();
        server.setFile("/a.png", png);
        server.setFile("/b.png", png);
        base = server.httpUrl();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.reset(); // the SDK's requests are done before the server goes
        server.close();
    }

    // a set of one variant whose visual change sets an image property (its names are hidden and come out empty)
    private static ActionFactory set(int version, String... uris) throws Exception {
        List<Action> actions = new ArrayList<>();
        // Each URI becomes one ClickAction, so a set given two URIs asks for two images.
        for (String uri : uris) actions.add(new ClickAction("", uri));
        Clause clause = new Clause(Collections.<ViewSelector>emptyList(), actions);
        return new ActionFactory(version, "set", Collections.singletonList(CodeBlockTest.experiment("[[0,100]]",
                CodeBlockTest.variant(version, version, "t", "v", new ValueAction(clause, RuleSource.EMPTY, RuleContext.EMPTY)))));
    }

    // hands a set on as a metadata update does and waits until it is evaluated, its images fetched
    private static void show(ActionFactory set) throws Exception {
        ExperimentManager manager = Apptimize.manager.getExperimentManager();
        manager.setExperimentSet(set);
        // The snapshot must have been built from this exact set object, compared by identity, so
        // handing on a set of a version already shown still waits for its own evaluation.
        SdkTestSupport.await(() -> manager.getCurrentSnapshot() != null
                && manager.getCurrentSnapshot().getExperiment().getExperiment() == set);
    }

    private File cached(String uri) {
        // A cached file's name is the URI with every '/' turned into '_', which makes base +
        // "/a.png" one flat name inside the cache directory.
        return new File(BitmapLoader.getCacheDir(context), uri.replace('/', '_'));
    }

    private int gets(String path) {
        // Counts requests recorded as "GET " plus the path, so a repeated fetch of one image shows
        // as a count above 1.
        return Collections.frequency(server.requests(), "GET " + path);
    }

    @Test
    public void aNewSetDropsTheImagesItNoLongerUsesAndALaterStartReadsItsOwnFromDisk() throws Exception {
        String a = base + "/a.png", b = base + "/b.png";
        File appFile = new File(BitmapLoader.getCacheDir(context), "app-data");
        // A file in the cache directory that no set refers to; it must survive the clean-up.
        Files.write(appFile.toPath(), new byte[]{1});
        SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
        show(set(1, a));
        assertArrayEquals(png, Files.readAllBytes(cached(a).toPath()));
        show(set(2, b));
        // Deletion of a.png follows set 2 without the test being told when, so it polls rather
        // than checking at once.
        SdkTestSupport.await(() -> !cached(a).exists());
        assertTrue(cached(b).exists());
        assertTrue(appFile.exists());

        // A second start over the same cache shows set 2 again while the GET count for /b.png
        // stays at 1, so the image comes from disk, not the server.
        SdkTestSupport.startUp(server, "app-key", new ApptimizeOptions());
        show(set(2, b));
        assertEquals(1, gets("/b.png"));
        assertTrue(cached(b).exists());

        // no dashboard to ask for an image of its scheme (whose hidden name comes out empty): the set still applies
        show(set(3, "c.png"));
    }

    @Test
    public void missingImageIsNotCachedAndCleanerDeletesOnlyUnneededCacheFiles() throws Exception {
        String ok = base + "/a.png", missing = base + "/missing.png";
        File appFile = new File(context.getFilesDir(), "app-data");
        Files.write(appFile.toPath(), new byte[]{1});
        ImageLoader loader = new ImageLoader(context, new ActivityTracker(), SdkExecutors.DEFAULT, new CacheConfig(context, false), Apptimize.environment);
        // The loader runs on SdkExecutors.DEFAULT, so drain() afterwards lets its queued download
        // work finish before the cache is checked.
        loader.postDelayed(set(1, ok, missing), () -> { });
        drain();
        assertTrue(cached(ok).exists());
        assertFalse(cached(missing).exists());
        // With one of its two images absent from the cache, the set's clauses do not count as
        // cached.
        assertFalse(loader.isCached(set(1, ok, missing).getClauses()));

        // Only ok is still needed, so nothing is deleted. The empty set that follows leaves no
        // image needed and ok is removed, while appFile, kept in the files directory rather than
        // the cache directory, stays.
        loader.downloader.deleteUnusedFiles(Collections.singleton(new URI(ok)));
        drain();
        assertTrue(cached(ok).exists());
        loader.downloader.deleteUnusedFiles(Collections.<URI>emptySet());
        drain();
        assertFalse(cached(ok).exists());
        assertTrue(appFile.exists());
    }

    private static void drain() throws Exception {
        // Blocks until an empty task submitted to DEFAULT completes, failing after 10 seconds;
        // tests call it after queuing work so that work is taken up first.
        SdkExecutors.DEFAULT.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
