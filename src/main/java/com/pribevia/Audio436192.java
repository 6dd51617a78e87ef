/*
 * Shows the app's playlist in a list and starts tapped tracks through SoundboardService. On create
 * it asks the playlist manager service to load the saved playlist file and binds the audio cache
 * service. Replies come back as local broadcasts. A loaded or expanded playlist fills the list,
 * and a not-loaded one triggers an expand from the app's resource arrays. A tap either fetches a
 * remote playlist, plays a cached copy, starts a download and waits for its DOWNLOADED broadcast,
 * or streams the URL. A long press shows progress dialog 3 while metadata is gathered for managed
 * dialog 2.
 */
package com.pribevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class Audio436192 extends Activity {

    String lastBadHtml;
    /**
     * These are the parts of the track info text. buildTrackInfoText joins them, and null or empty
     * ones are left out. The title also becomes dialog 2's title.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * The info dialog's dismiss listener sets this back to false.
     */
    boolean showingTrackInfo;

    /**
     * Message for dialog 2, rebuilt by buildTrackInfoText from the six fields above.
     */
    private String trackInfoText = "";
    /**
     * The metadata task in flight, if any. onDestroy cancels it and forgetTrackInfoTask drops the
     * reference.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. play and
     * showTrackInfo dereference it for non-playlist items, so they rely on the binding being up.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks waiting for their download, keyed by item.file, the same URI the cache reports back
     * in FROM_URI. A second tap on the same file before the download ends replaces the entry, so
     * each key yields at most one play per DOWNLOADED broadcast.
     */
    private final Map<String, AudioItem> pendingPlays = new HashMap<>();
    private ArrayAdapter<AudioItem> adapter;
    private SlidingPanel panel;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                showPlaylist();
            } else if ("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded playlist (missing, stale or unreadable file) is answered with an
                // expand. Its EXPANDED broadcast then comes back here to fill the list.
                expandPlaylist();
            } else if ("com.pribevia.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // Removing by the source URI finds the waiting item and makes a repeated broadcast
                // for the same URI play nothing. Downloads that play did not start find no entry
                // and are ignored.
                final AudioItem item = Audio436192.this.pendingPlays.remove(intent.getStringExtra("com.pribevia.extra.FROM_URI"));
                if (item != null) {
                    startPlayback(item, intent.getStringExtra("com.pribevia.extra.TO_PATH"));
                }
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast assumes the binder is a LocalBinder. The file name chooses which cache map
            // the service treats as current.
            Audio436192.this.cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            Audio436192.this.cacheService.switchCurrent("audio436192.cache", false);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio436192.this.cacheService = null;
        }
    };

    /**
     * Hands the first URL of a fetched playlist to playback. result.urls must hold at least one
     * entry or get(0) throws. Being static and package-visible, it lets other classes in the
     * package reach the private startPlayback.
     */
    static void playFirstStream(final Audio436192 activity, final AudioItem item, final PlaylistResult result) {
        activity.startPlayback(item, result.urls.get(0));
    }

    /**
     * Joins the non-empty fields in fixed order with newlines, with no separator before the first.
     * For example, title "One", artist "Artist", empty album, year "1999", empty shoutcast and
     * description "First" give "One\nArtist\n1999\nFirst".
     */
    static void buildTrackInfoText(final Audio436192 activity) {
        final StringBuilder text = new StringBuilder();
        for (final String field : new String[] { activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription }) {
            if ((field != null) && (field.length() > 0)) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /**
     * Clears the reference so onDestroy no longer cancels a task that has finished.
     */
    static void forgetTrackInfoTask(final Audio436192 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * A managed dialog is built only once. Discarding dialog 2 makes the next showDialog(2) call
     * onCreateDialog again, so the new title and text are picked up.
     */
    static void removeTrackInfoDialog(final Audio436192 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio436192);
        this.panel = findViewById(R.id.panel);
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.list);
        list.setAdapter(this.adapter);
        // The click position indexes the adapter directly, so taps follow the order in which
        // showPlaylist added items.
        list.setOnItemClickListener((parent, view, position, id) -> play(this.adapter.getItem(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(this.adapter.getItem(position));
            return true;
        });
        // Stop sends STOP to the sound service and collapses the panel. pendingPlays is left as it
        // is.
        findViewById(R.id.stop_button).setOnClickListener(view -> {
            startService(new Intent("com.pribevia.soundboard.action.STOP", null, this, SoundboardService.class));
            this.panel.setExpanded(false);
        });

        // The receiver is registered before the LOAD service starts, so the manager's reply
        // broadcast has a receiver.
        final IntentFilter filter = new IntentFilter("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.pribevia.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager.registerReceiver(this.receiver, filter);

        // Loading and binding both finish asynchronously, and the list stays empty until a
        // playlist broadcast arrives.
        startService(Audio436192_PlaylistManager.createLoadIntent(this, "audio436192.playlist"));
        bindService(new Intent(this, AudioCacheService.class), this.connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also allows the task's worker thread to be interrupted.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
        }
        // LocalBroadcastManager is a process-wide singleton, so without this it would keep
        // delivering to, and holding, a destroyed activity.
        this.broadcastManager.unregisterReceiver(this.receiver);
        unbindService(this.connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2's title and message are read only when it is built, which is why
        // removeTrackInfoDialog must run before each new show.
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(this.trackInfoTitle)
                    .setMessage(this.trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Any dismissal, including the OK button, clears the showing flag.
            dialog.setOnDismissListener(d -> this.showingTrackInfo = false);
            return dialog;
        }
        // Dialog 3 is the indeterminate wait shown while metadata is fetched.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Rebuilds the list from the manager's static current playlist. A null playlist leaves it
     * empty rather than stale.
     */
    private void showPlaylist() {
        final Playlist playlist = Audio436192_PlaylistManager.getCurrentPlaylist();
        this.adapter.clear();
        if (playlist != null) {
            this.adapter.addAll(playlist.items);
        }
    }

    /**
     * Installs an empty prototype as the current playlist before asking for EXPAND, because the
     * manager reports ERROR_EXPANDING when there is none. The service is then given the four
     * parallel resource arrays, the playlist file name and the request to save after expanding.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistExpander prototype = new Playlist.PlaylistExpander("audio436192", "Audio436192");
        prototype.title = getString(R.string.app_name);
        Audio436192_PlaylistManager.setCurrentPlaylist(prototype.build());

        final Intent intent = new Intent("com.pribevia.Audio436192.PlaylistManager.action.EXPAND", null, this, Audio436192_PlaylistManager.class);
        intent.putExtra("com.pribevia.PlaylistManager.extra.FILES_RES_ID", R.array.files);
        intent.putExtra("com.pribevia.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
        intent.putExtra("com.pribevia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra("com.pribevia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.pribevia.PlaylistManager.extra.FILENAME", "audio436192.playlist");
        intent.putExtra("com.pribevia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Chooses one of four routes. Playlist-type items are fetched and their first stream played,
     * and cached files play from their local path. Otherwise a download that the cache accepts
     * parks the item in pendingPlays until the receiver sees DOWNLOADED. If the cache refuses, for
     * example when external storage is not mounted, the URL is streamed directly.
     */
    private void play(final AudioItem item) {
        if ("playlist".equals(item.trackType)) {
            new PlaylistFetchTask(new PlayPlaylistItem(this, item)).execute(item.file);
        } else if (this.cacheService.isCached(item.file)) {
            startPlayback(item, this.cacheService.getFilePath(item.file));
        } else if (this.cacheService.download(item.file)) {
            this.pendingPlays.put(item.file, item);
        } else {
            startPlayback(item, item.file);
        }
    }

    /**
     * TRACK_ID is always the original file URI, even when source is a local cached path, so a
     * cached copy and its stream carry the same id.
     */
    private void startPlayback(final AudioItem item, final String source) {
        final Intent intent = new Intent("com.pribevia.soundboard.action.PLAY", Uri.parse(source), this, SoundboardService.class);
        intent.putExtra("com.pribevia.extra.TITLE", item.title);
        intent.putExtra("com.pribevia.extra.TRACK_ID", item.file);
        startService(intent);
        this.panel.setExpanded(true);
    }

    /**
     * The progress dialog goes up first. Playlist items skip the metadata lookup and are handled
     * by a runnable posted to the main looper. Other tracks read metadata from the cached copy
     * when one exists, else from the URL.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        if ("playlist".equals(item.trackType)) {
            new Handler(Looper.getMainLooper()).post(new ShowPlaylistInfo(this, item));
        } else {
            this.trackInfoTask = new TrackInfoTask(new ShowTrackInfo(this, item), new TrackInfoError(this));
            this.trackInfoTask.execute(this.cacheService.isCached(item.file) ? this.cacheService.getFilePath(item.file) : item.file);
        }
    }
}
