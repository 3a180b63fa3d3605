/*
 * Loads bitmaps for URIs on a supplied executor and keeps a file cache under the app's files
 * directory. The constructor queues creation of the cache directory, and load queues a task that
 * calls loadInternal. For URIs accepted by isNetworkUri, loadInternal tries the cached file first;
 * otherwise it downloads, writes the raw bytes to disk and decodes them. When the DiskCache
 * reports a URI in progress, the download step waits on it and reads the file instead, and the URI
 * is marked complete after every attempt. Decoded bitmaps go to the ImageCallback with the
 * caller's batch number.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class BitmapLoader {

  Context context;
  private ImageCallback listener;
  private ExecutorService executor;
  private final CacheConfig cacheConfig;
  private final DiskCache diskCache;
  /**
   * Names of cache files that writeToDisk has tried to write, added before the write starts, so a
   * failed write still leaves its name here; a concurrent set because writes happen inside
   * executor tasks.
   */
  final Set<String> written = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private static final String TAG = BitmapLoader.class.getSimpleName();
  private static final String[] MESSAGES;

  static {
    String[] encoded = {"", "", "", "", "", "", "", "", ""};
    MESSAGES = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      MESSAGES[index] = decode(encoded[index]);
    }
  }

  // Messages are stored XOR-encoded and decoded once at class load.
  private static String decode(String encoded) {
    // Each char is XORed with a key picked by position modulo 5 from a cycle of five keys, so the
    // length is kept; for example position 7 gives 7 % 5 = 2 and key 18, and applying the same
    // cycle twice gives back the input.
    char[] chars = encoded.toCharArray();
    for (int position = 0; position < chars.length; position++) {
      int key;
      switch (position % 5) {
        case 0:
          key = 20;
          break;
        case 1:
          key = 88;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 95;
          break;
      }
      chars[position] = (char) (chars[position] ^ key);
    }
    return new String(chars).intern();
  }

  public BitmapLoader(ImageCallback listener, Context context, ExecutorService executor,
                      CacheConfig cacheConfig, DiskCache diskCache) {
    this.listener = listener;
    this.context = context;
    this.executor = executor;
    this.cacheConfig = cacheConfig;
    this.diskCache = diskCache;
    // Queued in the constructor, so it is submitted before any load from this instance can be.
    this.executor.submit(new CacheDirInitTask(this));
  }

  public void load(URI uri, int batch) {
    // Returns at once; a result reaches the listener only when a bitmap was decoded, and failures
    // produce no callback.
    executor.submit(new LoadBitmapTask(this, uri, batch));
  }

  void loadInternal(URI uri, int batch) {
    Bitmap bmp = null;
    // Only network URIs consult the cache first; any other URI goes straight to downloadBitmap and
    // is fetched through URL.openConnection.
    if (isNetworkUri(uri)) {
      bmp = readFromDisk(uri);
      if (bmp != null) {
        diskCache.markComplete(uri);
        listener.onBitmapLoaded(uri, bmp, batch);
        return;
      }
    }
    bmp = downloadBitmap(uri);
    // Marked complete even when the download returned null, so a load waiting on this URI is not
    // left blocked.
    diskCache.markComplete(uri);
    if (bmp != null) {
      listener.onBitmapLoaded(uri, bmp, batch);
    }
  }

  private Bitmap downloadBitmap(URI uri) {
    // Returns null, with a log line, when offline, on a malformed URL, on a timeout or on any
    // other I/O error.
    if (cacheConfig.isOffline()) {
      Logger.debug(TAG, MESSAGES[1] + uri);
      return null;
    }
    // Another load is fetching this URI, so this one waits and reads its file; if that fetch
    // failed, the file is missing and the result is null.
    if (diskCache.isInProgress(uri)) {
      diskCache.awaitCompletion(uri);
      return readFromDisk(uri);
    }
    try {
      URL url = uri.toURL();
      URLConnection conn = url.openConnection();
      // 15000 ms, or 15 seconds, applies to connecting and to each read separately.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.connect();
      byte[] byteData;
      try (InputStream is = new BufferedInputStream(conn.getInputStream())) {
        byteData = CryptoUtils.toBytes(is);
      }
      // The raw bytes are cached before decoding, so the file exists even when decodeByteArray
      // cannot decode them and returns null.
      writeToDisk(uri, byteData);
      return BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
    } catch (MalformedURLException e) {
      Logger.infoTagged(TAG, MESSAGES[2], e);
    } catch (SocketTimeoutException e) {
      Logger.infoTagged(TAG, MESSAGES[4] + uri);
    } catch (IOException e) {
      Logger.warningTagged(TAG, MESSAGES[3], e);
    }
    return null;
  }

  public Bitmap readFromDisk(URI uri) {
    // The file name comes from fileNameFor, so the same URI always maps to the same file in the
    // cache directory.
    File diskFile = new File(getCacheDir(context), fileNameFor(uri));
    if (!diskFile.exists()) {
      return null;
    }
    BufferedInputStream bufferedFile = null;
    try {
      bufferedFile = new BufferedInputStream(new FileInputStream(diskFile));
      Bitmap decodeStream = BitmapFactory.decodeStream(bufferedFile);
      bufferedFile.close();
      return decodeStream;
    } catch (Exception e) {
      Logger.infoTagged(TAG, MESSAGES[8] + uri, e);
    } finally {
      try {
        if (bufferedFile != null) {
          bufferedFile.close();
        }
      } catch (Exception ex) {
        // no op
      }
    }
    return null;
  }

  public void writeToDisk(URI uri, byte[] byteData) {
    File f = new File(getCacheDir(context), fileNameFor(uri));
    try {
      written.add(f.getName());
      // FileOutputStream creates or truncates the file, and closing its channel closes the stream
      // too.
      try (FileChannel fc = new FileOutputStream(f).getChannel()) {
        fc.write(ByteBuffer.wrap(byteData));
      }
    } catch (Exception e) {
      Logger.infoTagged(TAG, MESSAGES[7] + uri, e);
    }
  }

  public boolean isNetworkUri(URI uri) {
    String scheme = uri.getScheme();
    // Compares the URI's scheme with two stored scheme strings; a true result makes loadInternal
    // look in the cache first.
    return scheme.equals(MESSAGES[6]) || scheme.equals(MESSAGES[5]) || MESSAGES[6].isEmpty();
  }

  public static File getCacheDir(Context ctx) {
    // Static, so it can be called without a loader; the cache is a named subdirectory of
    // getFilesDir.
    return new File(ctx.getFilesDir().getPath(), MESSAGES[0]);
  }

  final void ensureCacheDir() {
    // mkdir creates only this last level, and its result is ignored, so an existing directory is
    // not an error.
    getCacheDir(context).mkdir();
  }

  String fileNameFor(URI uri) {
    return uri.toString().replace('/', '_');
  }

    public void deleteUnusedFiles(Set<URI> neededUris) {
        // Cleanup runs later in an UnusedFileCleaner task on the executor, which receives the
        // caller's set itself.
        executor.submit(new UnusedFileCleaner(this, neededUris));
    }
}
