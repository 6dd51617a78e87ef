/*
 * Runs the main activity end to end against a local HTTP server. No service runs on its own here.
 * Helpers pop started-service intents, run the matching intent service by hand, then idle the main
 * looper so its local broadcasts reach the activity. AsyncTasks execute inline. The static current
 * playlist and cache map are reset before each test so state does not carry over between tests.
 */
package com.pribevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio436192Test {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every activity started is kept so tearDown can destroy it and unregister its receiver.
     */
    private final List<ActivityController<Audio436192>> activities = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the bound port once
        // the server has started.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", "ID3 sound");
        // The playlist's stream URL is never fetched; tests only compare it with the PLAY intent's
        // data.
        serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile1=http://127.0.0.1/stream\nNumberOfEntries=1\n");
        // An HTML page at a .pls path checks that such a response is kept in lastBadHtml and not
        // played.
        serve("/page.pls", "text/html", "<html><body>http://127.0.0.1/no</body></html>");
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        // Mounted storage lets the cache accept downloads. The test that needs streaming switches
        // it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask background work on the calling thread, so fetch and metadata tasks finish
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both are static and outlive a test, so they are cleared before the activity reads them.
        Audio436192_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio436192.cache", null);
        this.cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binding to AudioCacheService hands the activity this controller's binder, so its
        // connection gets the same service instance the test created.
        shadowOf(this.application).setComponentNameAndServiceForBindService(
                new ComponentName(this.application, AudioCacheService.class), this.cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        // the receivers stay in LocalBroadcastManager's singleton until their owners end
        for (final ActivityController<Audio436192> activity : this.activities) {
            activity.pause().stop().destroy();
        }
        this.cache.destroy();
        this.server.stop(0);
    }

    /**
     * Each path answers every request with a fixed body and content type. The length is sent up
     * front from the encoded bytes.
     */
    private void serve(final String path, final String type, final String body) {
        this.server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * setup runs create through resume, so onCreate has already started LOAD and bound the cache.
     */
    private ActivityController<Audio436192> start() {
        final ActivityController<Audio436192> controller = Robolectric.buildActivity(Audio436192.class).setup();
        this.activities.add(controller);
        return controller;
    }

    /**
     * Consumes started-service intents until it finds one for the given class, discarding the
     * others. It returns null once the queue runs dry, which tests use to assert that nothing was
     * started.
     */
    private Intent nextStarted(final Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(this.application).getNextStartedService();
        } while ((intent != null) && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /**
     * Runs the next playlist manager intent synchronously, then idles the looper to deliver its
     * broadcast to the activity.
     */
    private void runManager() {
        Robolectric.buildIntentService(Audio436192_PlaylistManager.class, nextStarted(Audio436192_PlaylistManager.class))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a playlist of the given tracks as the app's playlist file, then starts the main screen on it. */
    private ActivityController<Audio436192> startWith(final String[] files, final String[] types) {
        // There are two titles and two descriptions, so files and types must each have two
        // entries.
        final String[] titles = { "One", "Two" };
        Audio436192_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("audio436192", "Audio436192")
                .addTracks(files, titles, new String[] { "First", "Second" }, types).build());
        // SAVE writes the current playlist to the file the activity then loads, so LOAD succeeds
        // without an expand.
        final Intent save = new Intent("com.pribevia.Audio436192.PlaylistManager.action.SAVE");
        save.putExtra("com.pribevia.PlaylistManager.extra.FILENAME", "audio436192.playlist");
        Robolectric.buildIntentService(Audio436192_PlaylistManager.class, save).create().handleIntent();
        final ActivityController<Audio436192> controller = start();
        runManager();
        return controller;
    }

    private ListView list(final Audio436192 activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * Calls the listener directly with a null view, passing the position as the id.
     */
    private void longClick(final Audio436192 activity, final int position) {
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first LOAD finds no file, so the activity answers NOT_LOADED with EXPAND and the list
     * then holds the three resource tracks. A second activity loads the saved file, and no further
     * manager intent is queued, so no second expand happened.
     */
    @Test
    public void firstStartExpandsTheAppPlaylistAndTheNextLoadsIt() {
        final Audio436192 activity = start().get();
        final View image = activity.findViewById(R.id.playlist_image);
        image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(180, image.getMeasuredHeight());
        assertNotNull(((TintableImageView) activity.findViewById(R.id.stop_button)).getColorFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.panel).getVisibility());

        runManager(); // LOAD: no file yet
        runManager(); // EXPAND from the app's arrays, then saved
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("Track 1", list(activity).getAdapter().getItem(0).toString());

        Audio436192_PlaylistManager.setCurrentPlaylist(null);
        final Audio436192 next = start().get();
        runManager();
        assertEquals(3, list(next).getAdapter().getCount());
        assertNull(nextStarted(Audio436192_PlaylistManager.class));
    }

    /**
     * The click finds no cached copy, so the download is queued. Running FileDownloader and idling
     * delivers DOWNLOADED. The PLAY intent then carries the local file path as its data and the
     * original URL as the track id.
     */
    @Test
    public void clickDownloadsThenPlaysTheFileAndStopHidesThePanel() {
        final String track = this.base + "/a.mp3";
        final Audio436192 activity = startWith(new String[] { track, this.base + "/b.mp3" }, new String[] { "audio", "audio" }).get();
        shadowOf(list(activity)).performItemClick(0);
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        final Intent play = nextStarted(SoundboardService.class);
        assertEquals("com.pribevia.soundboard.action.PLAY", play.getAction());
        assertTrue(new File(play.getData().getPath()).isFile());
        assertEquals("One", play.getStringExtra("com.pribevia.extra.TITLE"));
        assertEquals(track, play.getStringExtra("com.pribevia.extra.TRACK_ID"));
        final View panel = activity.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.stop_button).performClick();
        assertEquals("com.pribevia.soundboard.action.STOP", nextStarted(SoundboardService.class).getAction());
        // The panel hides only after time passes on the looper, so a second of it is run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Item 0's playlist yields its first stream URL, while item 1's HTML body is stored in
     * lastBadHtml and nothing is played.
     */
    @Test
    public void playlistTrackPlaysItsFirstStreamAndAnHtmlPageIsKept() {
        final Audio436192 activity = startWith(new String[] { this.base + "/radio.pls", this.base + "/page.pls" },
                new String[] { "playlist", "playlist" }).get();
        shadowOf(list(activity)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/stream", nextStarted(SoundboardService.class).getDataString());

        shadowOf(list(activity)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.lastBadHtml.contains("<html>"));
        assertNull(nextStarted(SoundboardService.class));
    }

    /**
     * Metadata is registered under the URL because the track is not cached, so the info task reads
     * from the URL. The playlist item shows only its title and description. The registered
     * exception turns the third lookup into a toast.
     */
    @Test
    public void longClickShowsTrackInfoOrTheFailure() {
        final String track = this.base + "/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Audio436192 activity = startWith(new String[] { track, this.base + "/radio.pls" }, new String[] { "audio", "playlist" }).get();

        longClick(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One\nArtist\n1999\nFirst", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.showingTrackInfo);

        longClick(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two\nSecond", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(track), new IllegalArgumentException());
        longClick(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With storage removed the cache refuses the download, so the tap streams the URL directly.
     * The panel must still be expanded after recreate.
     */
    @Test
    public void panelStaysExpandedWhenRecreated() {
        final ActivityController<Audio436192> controller = startWith(
                new String[] { this.base + "/a.mp3", this.base + "/b.mp3" }, new String[] { "audio", "audio" });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(list(controller.get())).performItemClick(1); // no download allowed: streams
        assertEquals(this.base + "/b.mp3", nextStarted(SoundboardService.class).getDataString());
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.panel).getVisibility());
    }
}
