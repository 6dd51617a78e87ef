/*
 * Calls onHandleIntent directly on fresh playlist manager instances and collects their local
 * broadcasts, reducing each to the name after the broadcast prefix. The static current playlist is
 * the shared input and output: EXPAND fills it, LOAD replaces it from a file, and SAVE writes it
 * out. readStatus reports the status the manager last recorded. The cases cover fresh, missing,
 * stale and truncated files, plus cancellation and error paths.
 */
package com.pribevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts carry the app-specific prefix, while extras use the shared one.
     */
    private static final String PREFIX = "com.pribevia.Audio436192.PlaylistManager.";
    private static final String EXTRA = "com.pribevia.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio436192_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Audio436192_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent action(final String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private static Audio436192_PlaylistManager create() {
        // A null intent is enough because the test calls onHandleIntent itself.
        return Robolectric.buildIntentService(Audio436192_PlaylistManager.class, null).create().get();
    }

    private List<String> handle(final Intent intent) {
        return handle(create(), intent);
    }

    /**
     * Clears earlier broadcasts first so the list holds only this intent's. For example, PREFIX
     * plus "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    private List<String> handle(final Audio436192_PlaylistManager manager, final Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            names.add(b.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return names;
    }

    private List<String> expand(final String filename) {
        return expand(create(), filename);
    }

    /**
     * EXPAND needs a current playlist to expand into, so a prototype with id pl1 is installed
     * first. The cancel test passes an empty file name.
     */
    private List<String> expand(final Audio436192_PlaylistManager manager, final String filename) {
        Playlist.PlaylistExpander prototype = new Playlist.PlaylistExpander("pl1", "main");
        prototype.title = "My sounds";
        Audio436192_PlaylistManager.setCurrentPlaylist(prototype.build());
        return handle(manager, action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private List<String> files(final Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            files.add(item.file);
        }
        return files;
    }

    /**
     * The expected file order, read straight from the resource array.
     */
    private List<String> arrayFiles() {
        return Arrays.asList(app.getResources().getStringArray(R.array.files));
    }

    /**
     * EXPANDED comes before SAVED because SAVE_AFTER_EXPANDING is set. The third resource track
     * has type playlist, and the status ends as SAVED.
     */
    @Test
    public void expandMakesTheCurrentPlaylistAndSavesIt() {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand("list.dat"));
        Playlist current = Audio436192_PlaylistManager.getCurrentPlaylist();
        assertEquals("My sounds", current.title);
        assertEquals(arrayFiles(), files(current));
        assertEquals("playlist", current.items.get(2).trackType);
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(new File(app.getFilesDir(), "list.dat").exists());
        assertEquals(LoadStatus.SAVED, Audio436192_PlaylistManager.readStatus(app));
    }

    /**
     * Clearing the current playlist first makes the manager read the file. The result is a new
     * instance with the same content, and the status becomes FRESH.
     */
    @Test
    public void loadReadsTheSavedPlaylist() {
        expand("list.dat");
        Playlist expanded = Audio436192_PlaylistManager.getCurrentPlaylist();
        Audio436192_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio436192_PlaylistManager.createLoadIntent(app, "list.dat")));
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio436192_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals("My sounds", loaded.title);
        assertEquals(arrayFiles(), files(loaded));
        assertEquals("The second track", loaded.items.get(1).description);
        assertEquals(LoadStatus.FRESH, Audio436192_PlaylistManager.readStatus(app));
    }

    /**
     * A missing file reports NOT_FOUND. Sleeping 20 ms makes the just-saved file older than the 10
     * ms MAX_AGE_MILLISECS, so it reports STALE.
     */
    @Test
    public void loadOfMissingOrOldFileIsNotLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(Audio436192_PlaylistManager.createLoadIntent(app, "none.dat")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        expand("old.dat");
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(action("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Cutting the last 3 bytes makes the read fail. The status is left at LOADING, which counts as
     * loading but neither as expanding nor as saving.
     */
    @Test
    public void truncatedFileFailsAndStatusStaysLoading() throws Exception {
        expand("cut.dat");
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), "cut.dat"), "rw")) {
            file.setLength(file.length() - 3);
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(Audio436192_PlaylistManager.createLoadIntent(app, "cut.dat")));
        assertEquals("LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio436192_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio436192_PlaylistManager.isExpanding(app));
        assertFalse(Audio436192_PlaylistManager.isSavingOrExpanding(app));
    }

    /**
     * The null name reads back as an empty string, and the null description is accepted.
     */
    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio436192_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("s", null)
                .addTracks(new String[] { "https://example.org/a.mp3" }, new String[] { "A" }, new String[] { null }, new String[] { "audio" })
                .build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.dat")));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "saved.dat");
        Playlist read = new Playlist(file, app);
        assertEquals("s", read.id);
        assertEquals("", read.name);
        assertEquals("A", read.items.get(0).title);
        assertEquals(LoadStatus.SAVED, Audio436192_PlaylistManager.readStatus(app));
    }

    /**
     * A CANCEL delivered through onStartCommand before the LOAD is handled makes that manager
     * answer ERROR with CANCELLED_LOADING.
     */
    @Test
    public void cancelEndsLoadingAndExpanding() {
        expand("list.dat");
        Audio436192_PlaylistManager loader = create();
        loader.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR"), handle(loader, Audio436192_PlaylistManager.createLoadIntent(app, "list.dat")));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // CANCEL stops the expander this manager is running
        Audio436192_PlaylistManager expander = create();
        expand(expander, "");
        expander.onStartCommand(action("CANCEL"), 0, 2);
        // The expand after the cancel ends in two ERROR broadcasts and leaves the status at
        // CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("ERROR", "ERROR"), expand(expander, ""));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio436192_PlaylistManager.readStatus(app));
    }

    /**
     * setUp cleared the current playlist, so EXPAND has nothing to expand into.
     */
    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        assertEquals(Arrays.asList("ERROR"), handle(action("EXPAND")));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
