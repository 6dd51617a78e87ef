/*
 * Runs playlist LOAD, EXPAND and SAVE requests on IntentService's single worker thread, one intent
 * at a time. CANCEL is caught in onStartCommand on the main thread, so it can flag the loader or
 * expander that is already running. Each step writes a LoadStatus both to a field and to shared
 * preferences, letting other components poll it through the static readers without binding to the
 * service. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * A successful load or expansion also replaces the static current playlist that EXPAND and SAVE
 * read from.
 */
package com.pribevia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436192_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; written after a successful load or expansion,
     * then read as the prototype for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    volatile private LoadStatus status = LoadStatus.UNKNOWN;
    volatile private Playlist.PlaylistFile playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; the load path checks it after reading, and the expand path
     * checks it before building.
     */
    volatile private boolean cancelled;

    public Audio436192_PlaylistManager() {
        super("Audio436192_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String playlistFile) {

        final Intent intent = new Intent("com.pribevia.Audio436192.PlaylistManager.action.LOAD", null, context, Audio436192_PlaylistManager.class);
        intent.putExtra("com.pribevia.PlaylistManager.extra.FILENAME", playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets one day.
        intent.putExtra("com.pribevia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    public static String getPrefsKeyPrefix() {

        return "com.pribevia.Audio436192.PlaylistManager.";
    }

    /**
     * These readers use the persisted status, not the field, so they work from any context even
     * while the service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {

        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        LoadStatus status = readStatus(context);

        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        LoadStatus status = readStatus(context);

        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the read finished without cancellation or failure and is not
     * stale. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the status unchanged for a cancelled or failed read.
     */
    private Playlist loadPlaylist(final String playlistFile, final long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Kept in a field so a CANCEL arriving on the main thread can mark this read cancelled
        // midway.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {

            // FileNotFoundException is a subclass of IOException, so it is caught first to yield
            // NOT_FOUND rather than ERROR_LOADING.
            try {

                // Taken before the read, so the age compares the file's timestamp with the moment
                // loading began.
                long   now = System.currentTimeMillis();
                playlistLoader.read(this, playlistFile);

                if ((playlistLoader.isCancelled()) ||
                    (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {

                    // do nothing
                }
                else {

                    long ageMillisecs = (now - playlistLoader.timestamp);

                    // Example: with one day allowed, a file stamped two days earlier is 172800000
                    // ms old and becomes STALE; a timestamp in the future gives a negative age and
                    // is stale too.
                    if ((maxAgeMilliSecs > 0) &&
                        ((ageMillisecs < 0) ||
                         (ageMillisecs > maxAgeMilliSecs))) {

                        setStatus(LoadStatus.STALE);
                    }
                    else {

                        playlist = new Playlist(playlistLoader, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(LoadStatus.NOT_FOUND    ); }
            catch (IOException           e) { e.printStackTrace();
                 setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored text is
     * not a LoadStatus constant name.
     */
    static LoadStatus readStatus(final ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pribevia.Audio436192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        Audio436192_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to app-private storage under the given name. Success sets SAVED,
     * broadcasts PLAYLIST_SAVED and returns early. Null or empty arguments and any IOException
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFile) {

        if ((playlist != null)&&
            (playlistFile != null)&&
            (!"".equals(playlistFile))) {

            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {

                return;
            }
            try {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                DataOutputStream os = null;
                // On a write failure the loader is marked FAILED and the exception is rethrown, so
                // the outer catch skips SAVED and reaches the error path.
                try {
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFile, MODE_PRIVATE)));
                    playlistLoader.write(os);
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                } catch (IOException e) { playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.FAILED; throw e; }
                finally {
                    // Flush and close run even after a failed write; an IOException from them also
                    // lands in the outer catch.
                    if (os != null) {

                        os.flush();
                        os.close();
                    }
                }
                setStatus(LoadStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pribevia.PlaylistManager.extra.FILENAME", playlistFile);

                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) { e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);

        broadcastError(playlistFile, null);

    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Created before any intent is handled, since every broadcast below uses it; local
        // broadcasts stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader still loading or saving is marked cancelled unless a save is running, which
        // lets a save in progress finish; a pending or running expander is cancelled.
        if ((status  != LoadStatus.SAVING) &&
            (playlistLoader  != null) &&
            ((playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
             (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {

            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((playlistExpander  != null) &&
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
             (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {

            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.pribevia.Audio436192.PlaylistManager.action.LOAD".equals(action)) {

                final String filename;
                final long   maxAgeMillisecs;

                setStatus(LoadStatus.LOADING);

                filename         = intent.getStringExtra("com.pribevia.PlaylistManager.extra.FILENAME");
                // Intents without a max age get one day, so older files come back as STALE.
                maxAgeMillisecs  = intent.getLongExtra("com.pribevia.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if ((filename != null) &&
                    (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, including a playlist that was fully read.
                    if (cancelled ||
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {

                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {

                            Intent   intent2 = new Intent();
                            intent2.setAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            intent2.putExtra("com.pribevia.PlaylistManager.extra.FILENAME"   , filename);
                            intent2.putExtra("com.pribevia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        // The status extra tells receivers the reason: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the read ended in the FAILED state.
                        Intent   intent2 = new Intent();
                        intent2.setAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.pribevia.PlaylistManager.extra.STATUS"  , status.name());
                        intent2.putExtra("com.pribevia.PlaylistManager.extra.FILENAME", filename         );

                        broadcastManager.sendBroadcast(intent2);
                    }
                }
                else {
                    // A missing or empty file name fails at once, without touching storage.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            if ("com.pribevia.Audio436192.PlaylistManager.action.EXPAND".equals(action)) {

                Playlist prototype = null;
                Playlist playlist  = null;

                setStatus(LoadStatus.EXPANDING);

                // EXPAND builds on the current playlist, so it needs a prior successful load or
                // expansion; without one it reports ERROR_EXPANDING with neither file name nor id.
                prototype = currentPlaylist;
                if (prototype != null) {

                    int filesResId            ;
                    int titlesResId           ;
                    int descriptionsResId     ;
                    int trackTypesResId       ;
                    String playlistId      = prototype.id;
                    boolean saveAfter      = false;

                    String[] files             ;
                    String[] titles            ;
                    String[] descriptions      ;
                    String[] trackTypes        ;

                    // The four extras name string-array resources that are read in parallel into
                    // the expander's tracks.
                    filesResId            = intent.getIntExtra("com.pribevia.PlaylistManager.extra.FILES_RES_ID"            , 0);
                    titlesResId           = intent.getIntExtra("com.pribevia.PlaylistManager.extra.TITLES_RES_ID"           , 0);
                    descriptionsResId     = intent.getIntExtra("com.pribevia.PlaylistManager.extra.DESCRIPTIONS_RES_ID"     , 0);
                    trackTypesResId       = intent.getIntExtra("com.pribevia.PlaylistManager.extra.TRACK_TYPES_RES_ID"      , 0);
                    String filename            = intent.getStringExtra("com.pribevia.PlaylistManager.extra.FILENAME");
                                                          // SAVE_AFTER_EXPANDING is read only when the file
                                                          // name is not empty; a null name passes this test,
                                                          // and savePlaylist then reports ERROR_SAVING.
                                                          if (!"".equals(filename)) {
                    saveAfter             = intent.getBooleanExtra("com.pribevia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); }

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prototype.id);
                    }
                    else if (prototype != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // Stored in a field so a CANCEL can stop it; the prototype's id, name,
                            // title, image, subtitle and extras carry over to the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(prototype.id, prototype.name);
                            if (playlistExpander != null) {

                                files             = res.getStringArray(filesResId            );
                                titles            = res.getStringArray(titlesResId           );
                                descriptions      = res.getStringArray(descriptionsResId     );
                                trackTypes        = res.getStringArray(trackTypesResId       );

                                playlistExpander.title        = prototype.title       ;
                                playlistExpander.image        = prototype.image          ;
                                playlistExpander.subtitle     = prototype.subtitle          ;
                                playlistExpander.extras       = prototype.extras        ;

                                playlist = playlistExpander
                                                 .addTracks(files, titles, descriptions, trackTypes)
                                                 .build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build discards the
                    // result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        // expanding was cancelled
                        //
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {

                        setStatus(LoadStatus.EXPANDED);
                        AudioService.playlistExpanded(prototype);

                        if (playlist != null) {

                            Intent   intent2 = new Intent();
                            intent2.setAction("com.pribevia.Audio436192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Same order as after loading: the static playlist changes before
                            // receivers hear PLAYLIST_EXPANDED.
                            setCurrentPlaylist(playlist);
                            intent2.putExtra("com.pribevia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Saving comes after the broadcast, and its SAVING, then SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfter) { savePlaylist(playlist, filename); }
                    }
                    else {

                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {

                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if ("com.pribevia.Audio436192.PlaylistManager.action.SAVE".equals(action)) {

                String filename;

                setStatus(LoadStatus.SAVING);

                filename    = intent.getStringExtra("com.pribevia.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment; if none is set, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else
            if ("com.pribevia.Audio436192.PlaylistManager.action.CANCEL".equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus as soon as this
     * returns.
     */
    private void setStatus(final LoadStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pribevia.Audio436192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status current at the call, so callers set the status first; the file name and
     * id are added only when given.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent   intent = new Intent();

        intent.setAction("com.pribevia.Audio436192.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribevia.PlaylistManager.extra.STATUS" , status.name());

        if (filename   != null) { intent.putExtra("com.pribevia.PlaylistManager.extra.FILENAME"   , filename  ); }
        if (playlistId != null) { intent.putExtra("com.pribevia.PlaylistManager.extra.PLAYLIST_ID", playlistId); }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread when the intent is delivered, ahead of the worker queue, so a CANCEL
     * reaches the running work instead of waiting behind it. The intent still goes on to the
     * superclass queue, where onHandleIntent does nothing for CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.pribevia.Audio436192.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (playlistLoader  != null) {

                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander  != null) {

                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
