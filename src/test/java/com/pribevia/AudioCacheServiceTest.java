/*
 * Drives AudioCacheService by calling onStartCommand directly and records every local broadcast
 * that it or its workers send. Worker intent services such as FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater are picked from the started-service intents and run by
 * hand. The main looper is then idled so results reach the service and the receiver. Downloads
 * come from a local HTTP server, while the example.org keys are never fetched and only name cache
 * entries.
 */
package com.pribevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used only as cache keys; tests that need real bytes use serve instead.
     */
    private static final String KEY = "https://example.org/a.mp3";
    private static final String KEY2 = "https://example.org/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order; tests check membership, not order.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * The download notification as it stood at the PROGRESS broadcast, read afterwards by the
     * test.
     */
    private Notification progressNotification;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            actions.add(intent.getAction());
            // The notification is captured at this moment, since the assertions run only after the
            // download has finished.
            if (intent.getAction().endsWith("PROGRESS"))
                progressNotification = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        }
    };

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTasks inline so work the service hands to them completes within the call.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Each short name is prefixed with the package name to form the full action.
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"})
            filter.addAction("com.pribevia." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // The static maps for both file names used here are cleared so a later test starts empty.
        AudioCacheService.putCacheMap("cache", null);
        AudioCacheService.putCacheMap("other", null);
    }

    /**
     * Answers any path with the body, so the returned URL's path is only a name. Closing the
     * stream ends the exchange.
     */
    private String serve(final String type, final byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    /**
     * Calls the service command directly. The key may be null for commands that act on the whole
     * cache.
     */
    private void command(final String action, final String key) {
        service.onStartCommand(new Intent("com.pribevia.AudioCache.action." + action)
                .putExtra("com.pribevia.extra.FROM_URI", key), 0, 1);
    }

    /**
     * Marks a key cached without downloading. getFilePath then gives the location the tests create
     * by hand.
     */
    private void cache(final String key, final String path) {
        service.cacheMap.setItemPath(key, path);
        service.setItemFlag(key, true);
    }

    // Runs the next service of this class that the program started, then delivers its broadcasts
    private <T extends IntentService> void run(final Class<T> cls) {
        // If no matching intent remains, getNextStartedService returns null and the loop throws
        // NullPointerException, failing the test.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        run(cls, intent);
    }

    private <T extends IntentService> void run(final Class<T> cls, final Intent intent) {
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The 20000-byte body sets the progress maximum to 20000. AUTOPLAY fires the given
     * PendingIntent, which is the first context broadcast recorded. AudioCacheSaver then writes
     * the index to a file named after the current map.
     */
    @Test
    public void downloadFetchesIntoTheCacheAndSavesIt() throws IOException {
        String url = serve("audio/mpeg", new byte[20000]);
        service.switchCurrent("cache", false);
        service.onStartCommand(new Intent("com.pribevia.AudioCache.action.DOWNLOAD")
                .putExtra("com.pribevia.extra.FROM_URI", url)
                .putExtra("com.pribevia.extra.AUTOPLAY", true)
                .putExtra("com.pribevia.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(
                        app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        run(FileDownloader.class);
        assertTrue(actions.contains("com.pribevia.FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(actions.contains("com.pribevia.AudioCache.broadcast.DOWNLOADED"));
        assertEquals(20000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(service.isCached(url));
        assertEquals(20000, new File(service.getFilePath(url)).length());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        run(AudioCacheSaver.class);
        assertTrue(actions.contains("com.pribevia.AudioCache.broadcast.SAVED"));
        assertTrue(app.getFileStreamPath("cache").exists());
    }

    /**
     * A text/html response counts as failure: ERROR is broadcast, the item's status is ERROR, and
     * no file remains at its path.
     */
    @Test
    public void htmlPageEndsInErrorWithoutFile() throws IOException {
        String url = serve("text/html; charset=utf-8", "<html></html>".getBytes());
        command("DOWNLOAD", url);
        run(FileDownloader.class);
        assertTrue(actions.contains("com.pribevia.FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /**
     * DELETE removes both the file and the cached flag, and reports DELETED once the looper runs.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        cache(KEY, "a.mp3");
        File file = new File(service.getFilePath(KEY));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        command("DELETE", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(KEY));
        assertTrue(actions.contains("com.pribevia.AudioCache.broadcast.DELETED"));
    }

    /**
     * With no saved index the loader reports FILE_NOT_FOUND. After saving, the in-memory flag is
     * cleared so only the file can restore it. Loading then installs the map read from disk as the
     * service's current map.
     */
    @Test
    public void savedIndexLoadsBackAndMissingOneIsNotFound() {
        service.switchCurrent("cache", false);
        run(AudioCacheLoader.class);
        assertTrue(actions.contains("com.pribevia.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        cache(KEY, "a.mp3");
        command("SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        service.setItemFlag(KEY, false); // now only the saved file holds it cached
        command("LOAD_CACHE", null);
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("cache");
        assertSame(loaded, service.cacheMap);
        assertEquals("a.mp3", loaded.getItem(KEY).path);
        assertTrue(loaded.isCached(KEY));
        assertTrue(actions.contains("com.pribevia.AudioCache.broadcast.LOADED"));
    }

    /**
     * The saved "other" index is merged into the current "cache" map, and both keys end up cached.
     * The current map keeps its identity, and the "other" map and file are deleted.
     */
    @Test
    public void loadWithMergeAndDeleteMergesTheFileIntoTheCurrentMap() {
        service.switchCurrent("other", false);
        cache(KEY, "a.mp3");
        command("SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        service.switchCurrent("cache", false);
        cache(KEY2, "b.mp3");
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra("com.pribevia.extra.FILENAME", "other")
                .putExtra("com.pribevia.extra.MERGE_AND_DELETE", true));
        assertTrue(service.isCached(KEY));
        assertTrue(service.isCached(KEY2));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache"));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertFalse(app.getFileStreamPath("other").exists());
    }

    /**
     * The download starts while "other" is current, then the current map changes. The finished
     * download goes to AudioCacheUpdater, which records it in "other" and saves that file, leaving
     * "cache" untouched.
     */
    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws IOException {
        String url = serve("audio/mpeg", new byte[100]);
        service.switchCurrent("other", false);
        command("DOWNLOAD", url);
        service.switchCurrent("cache", false);
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);
        assertTrue(actions.contains("com.pribevia.AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(AudioCacheService.getCacheMap("other").isCached(url));
        assertTrue(app.getFileStreamPath("other").exists());
        assertFalse(service.isCached(url));
    }

    /**
     * With storage unmounted, DOWNLOAD starts no worker and no foreground notification. DELETE
     * leaves both the file and its cached flag.
     */
    @Test
    public void downloadsAndDeletesAreRefusedWithoutExternalStorage() throws IOException {
        cache(KEY, "a.mp3");
        File file = new File(service.getFilePath(KEY));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        command("DOWNLOAD", KEY2);
        command("DELETE", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(file.exists());
        assertTrue(service.isCached(KEY));
    }
}
