/*
 * Keeps the active key-to-file index of downloaded audio for one named cache file, and reports
 * outcomes to the rest of the app as local broadcasts. Downloads and index loads, saves and
 * updates run in separate services, and file deletion runs in a FileDeleteTask. Work arrives
 * through onStartCommand actions or, for bound clients, the public methods; results come back as
 * broadcasts caught by four inner receivers that are registered in onCreate and unregistered in
 * onDestroy. A static registry of maps keyed by cache file name lets a map travel to and from
 * those services with only its name in the intent. Change and save timestamps decide whether a
 * save is needed, savingFilename and loadingFilename drop duplicate requests, and a counter of
 * running downloads keeps the service in the foreground until the last one ends.
 */
package com.pribevia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession by forwarding item status and progress updates to whichever map is
 * active at the time; both forwards do nothing once onDestroy has cleared the map.
 */
public class AudioCacheService extends Service
        implements CacheSession {

    /**
     * Registry shared by the whole process, keyed by cache file name. saveFile publishes a map
     * here before starting the saver, and the loader receiver reads loaded maps back from it, so
     * intents carry only the file name. It stays null until the first putCacheMap, and getCacheMap
     * returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second listener; when non-null, statusListener forwards each status change to it
     * after sending the STATUS_CHANGE broadcast.
     */
    private CacheSession.StatusListener clientListener;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. saveFile drops a second
     * request for the same name, and the saver receiver only acts on results whose FILENAME equals
     * this value.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. loadFile drops a
     * repeated request for it, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR
     * handling only reacts when the result's FILENAME equals it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by one in startDownload each time it starts a download and calls startForeground. The
     * downloader and updater receivers lower it by one per finished, cancelled or failed download,
     * clamp it at zero, and at zero save if changed and leave the foreground. Example: two
     * downloads start, giving 2; the first finishes, giving 1, and the notification stays; the
     * second finishes, giving 0, and the service saves and stops the foreground.
     */
    private int activeDownloadCount; // Number of downloads keeping the
    // service in the foreground
    private long lastChangeTime;
    /**
     * Holds the wall-clock time of the last SAVED result for savingFilename. lastChangeTime is set
     * by statusListener and by the loader receiver after a load or merge, and hasUnsavedChanges
     * compares the two.
     */
    private long lastSaveTime;

    /**
     * Holds URLs started or reported as downloading by this instance. It is created lazily and set
     * back to null whenever it empties, so a null set means nothing is being tracked;
     * isDownloading treats null as not downloading.
     */
    private Set<String> downloadingUrls; // URLs currently downloading
    /**
     * Name of the cache file the active map belongs to; it is "" until switchCurrent sets it.
     * startDownload passes it with each download, and the receivers compare it with the name in
     * each result to decide whether that result belongs to the active map.
     */
    String currentFilename = "";
    /**
     * A non-empty value here is loaded by the saver receiver once the in-flight save ends, whether
     * that save succeeded, was cancelled or failed. loadFile and a LOADED result for the same name
     * clear it, so the same load is not started twice.
     */
    private String pendingFilename = ""; // Scheduled file name to load after
    // finished saving

    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDelete(String key, String path, boolean result) {
                    // Turns a deletion outcome that a map reports through this callback into a
                    // DELETED broadcast with the key and path, or into an ERROR broadcast whose
                    // message names the path.
                    if (result)
                        broadcastDeleted(key, path);
                    else
                        broadcastErrorMessage(key, getString(
                                R.string.unable_to_delete_file, path));
                }
            };
    /**
     * Starts as an empty map holding only the delete callback. statusListener is declared after
     * this field, so it is still null at this point, and onCreate attaches it instead.
     * switchCurrent and the loader receiver later replace the map, and onDestroy detaches it and
     * sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    private CacheSession.StatusListener statusListener =
            new CacheSession.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState status) {
                    // Stamping the change time makes hasUnsavedChanges true, so the next
                    // saveIfChanged, or a SAVE_CACHE request with ONLY_IF_CHANGED, writes the
                    // index. Receivers get the state as its enum name under STATUS, and the item
                    // key under FILE.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.pribevia.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pribevia.extra.STATUS", status.name());
                    intent.putExtra("com.pribevia.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (clientListener != null)
                        clientListener.onStatusChanged(key, status);
                }
            };

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Ignores a null or empty name. A null map removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values; the merge path uses this to drop a
     * consumed file's map.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map == null)
            cacheMaps.remove(filename);
        else
            cacheMaps.put(filename, map);
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into the private "AudioCacheService"
     * preferences. It returns false for an empty name or a missing flag. The name must not be
     * null, because its length is read directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean ret = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return ret;
    }

    /**
     * Called when the last download leaves the foreground and in onDestroy, so changes made since
     * the last confirmed save are written under the current file name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename, cacheMap);
        }
    }

    /**
     * The map is put into the registry under the file name before the saver starts, so the saver
     * can find it by the name alone. A request for the name already being saved is dropped. A
     * request for a different name replaces savingFilename, so results that later arrive for the
     * earlier name no longer match and are ignored by the saver receiver.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.pribevia.extra.FILENAME", filename);
            savingFilename = filename;
            // Starts the saver through the compat helper, which uses the foreground-service start
            // on platform versions that require it.
            ContextCompat.startForegroundService(
                    this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0
                || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Writes the flag read by isNotFound. apply commits asynchronously, so a read made right
     * afterwards in the same process still sees the new value from the in-memory preferences.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict. For example, with change time 1000 and save time 1000 it returns
     * false, and with change time 1500 and save time 1000 it returns true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification template once and reuses it. The channel id "audio_cache" must match
     * the channel created in onCreate. Callers change the content text or progress on this shared
     * builder and then call build, so those settings carry over to the next notification built
     * from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so adding a URL both here in startDownload and again on its
     * DOWNLOADING broadcast leaves a single entry.
     */
    private void addDownloadingUrl(String url) {
        if (downloadingUrls == null) downloadingUrls = new ArraySet<>();
        downloadingUrls.add(url);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemStatus(key, status);
    }

    @Override
    public final void setProgress(String key, int percent) {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(key, percent);
    }

    /**
     * Returns true when the URI is already downloading, when it is already cached and its file
     * exists (the item is set READY and ALREADY_IN_CACHE is broadcast), or when a new download is
     * started. Returns false when the map is null, the URI is null or empty, or DownloadPolicy
     * does not allow the download. The notification is built before these checks and is only used
     * when a download starts.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                 boolean doPlayback, PendingIntent playIntent) {
        // This check comes before everything else, so a repeated request neither starts a second
        // downloader nor raises activeDownloadCount a second time.
        if (isDownloading(fromUri)) return true; // already downloading
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true, the cached check is skipped and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Item is marked as cached, check if the file exists
                String path = cacheMap.getFilePath(fromUri);
                // An item flagged as cached whose file no longer exists falls through to a fresh
                // download, instead of being reported as already in the cache.
                File file = new File(path);
                // If the file does not exist, continue with download
                if (file.exists()) {
                    // File already downloaded
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.pribevia.AudioCache.broadcast"
                                    + ".ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pribevia.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pribevia.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // The count is raised and the service enters the foreground before the downloader
            // starts, so the download never runs while the service is in the background. The item
            // is queued and given a new file name, and that name is stored as its path first, so
            // that getFilePath returns the destination sent as TO_PATH.
            if (DownloadPolicy.isAllowed()) {
                activeDownloadCount += 1;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; a directory that already exists is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String name = cacheMap.createFileName(fromUri);
                cacheMap.setItemPath(fromUri, name);
                Intent intent = new Intent(this,
                        FileDownloader.class);
                intent.putExtra("com.pribevia.extra.FROM_URI", fromUri);
                intent.putExtra("com.pribevia.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                intent.putExtra("com.pribevia.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.pribevia.extra.AUTOPLAY", doPlayback);
                // The receivers compare this name with currentFilename when results come back. If
                // the active file has changed by then, a finished download is forwarded to
                // AudioCacheUpdater so that it is recorded in the file it was started for.
                intent.putExtra("com.pribevia.extra.AUDIO_CACHE_FILENAME",
                        this.currentFilename);
                intent.putExtra("com.pribevia.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra("com.pribevia.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.pribevia.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.pribevia.extra"
                        + ".UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URL is recorded last. The downloader, updater and cancel or error handlers
                // remove it again, and their isDownloading checks decide whether
                // activeDownloadCount is lowered.
                addDownloadingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * If the registry already has a map for the name, that map is adopted: the callbacks are moved
     * onto it and, when doMerge is set, the current map's entries are transferred into it.
     * Otherwise a fresh empty map is registered and an asynchronous load is started. Its LOADED
     * result, which still names currentFilename, re-enters this method and takes the registry
     * branch. currentFilename is updated in both cases.
     */
    final void switchCurrent(String filename, boolean doMerge) {
        AudioCacheMap saved = getCacheMap(filename);
        if (saved == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.listener = this.statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            this.loadFile(filename);
        } else {
            saved.deleteCallback = this.deleteCallback;
            saved.listener = this.statusListener;
            // The identity check stops a map from being merged into itself when the registry entry
            // is already the active map.
            if (doMerge && cacheMap != null && saved != cacheMap)
                saved.transferFrom(cacheMap);
            cacheMap = saved;
        }
        currentFilename = filename;
    }

    /**
     * Ignores a null or empty name and a repeat of the load already in flight. The result arrives
     * later through AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pribevia.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // If pending to load this file, afterwards, clear the pending file
            // name
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Saves the active map under the given name, which need not be currentFilename; saveFile also
     * registers the map under that name.
     */
    final void saveCache(String filename) {
        this.saveFile(filename, cacheMap);
    }

    public final void setItemFlag(String key, boolean isCached) {
        if (this.cacheMap != null)
            this.cacheMap.setItemFlag(key, isCached);
    }

    /**
     * Same as a DOWNLOAD action with overwrite and autoplay off and no play intent.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is null or empty, DownloadPolicy disallows it,
     * or the item is not flagged as cached. Otherwise it returns true. An existing file is deleted
     * asynchronously, and the result arrives in the callback. If the file is missing, the item is
     * unflagged and set READY at once, with no DELETED broadcast. If the path is empty, nothing
     * changes, and true is still returned.
     */
    public final boolean delete(String key) {
        if (cacheMap == null || key == null || key.length() <= 0
                || !DownloadPolicy.isAllowed()) return false;
        if (cacheMap.isCached(key)) {
            // Delete file
            String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success, the item is unflagged and reset to READY before DELETED is
                    // broadcast, so listeners reacting to the broadcast see the item as no longer
                    // cached.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // Mark the item as not cached
                                        cacheMap.setItemFlag(key, false);
                                        cacheMap.setItemStatus(key,
                                                CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else
                                        broadcastErrorMessage(key, getString(
                                                R.string.unable_to_delete_file,
                                                path));
                                }
                            });
                    deleteTask.execute(path);
                    return true;
                } else {
                    // Mark the item as not cached
                    cacheMap.setItemFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Helpers that send local broadcasts with CATEGORY_DEFAULT added. DOWNLOADING and DOWNLOADED
     * carry the source URI and destination path under FROM_URI and TO_PATH.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribevia.extra.FROM_URI", fromUri);
        intent.putExtra("com.pribevia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        "com.pribevia.extra.FROM_URI",
                        fromUri);
        intent
                .putExtra(
                        "com.pribevia.extra.TO_PATH",
                        toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item key and its file path, which go out under FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        "com.pribevia.extra.FROM_URI",
                        fromUri);
        intent
                .putExtra(
                        "com.pribevia.extra.TO_PATH",
                        toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error that has an empty FILE extra and no ERROR_MESSAGE, used when no message text
     * is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.pribevia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever identifies the failure for the caller: an item key from the delete
     * paths, or a deleted file's path from the merge path.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.pribevia.extra.ERROR_MESSAGE",
                message);
        intent.putExtra(
                "com.pribevia.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the result matches savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribevia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URL or when nothing is tracked, which is the case when
     * downloadingUrls is null.
     */
    final boolean isDownloading(String url) {
        return downloadingUrls != null
                && url != null && downloadingUrls.contains(url);
    }

    /**
     * Used for both cancelled loads and cancelled saves; FILENAME tells them apart only by which
     * cache file it names.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pribevia.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.pribevia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra(
                        "com.pribevia.extra.FILENAME",
                        filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no active map, as after onDestroy, these accessors return CacheItem.empty(), false or
     * "" instead of failing.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance, so bound clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel, readies the map and registers the four receivers. The null
     * checks make each registration happen at most once per instance, and onDestroy undoes each
     * one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        this.notificationManager =
                (NotificationManager) this.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, and there the "audio_cache"
        // channel must exist before startForeground posts the download notification. Low
        // importance, a hidden lock-screen entry, and no badge, lights or vibration keep it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance, so that the listener assignment
        // below never changes the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.listener = this.statusListener;
        // An intent matches a filter only if the filter contains every category in the intent, so
        // each filter lists CATEGORY_DEFAULT to admit broadcasts carrying that category.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.pribevia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.pribevia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.pribevia.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.pribevia.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.pribevia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pribevia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pribevia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pribevia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name on registration means no stale name blocks the
                // first save, and likewise for loadingFilename below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pribevia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pribevia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pribevia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pribevia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pribevia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pribevia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pribevia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver,
                        filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown. The save
     * still starts afterwards, and saveFile leaves the map in the static registry for the saver to
     * find. The listener and delete callback are then cleared because that map outlives this
     * instance and must stop calling into it. Clearing cacheMap turns the public methods into
     * no-ops that return defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        // Detach the cache map from this service
        if (this.cacheMap != null) {
            this.cacheMap.listener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; the intent and its action are read without null checks. Returning
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
     * killed, and pending work is not redelivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        boolean savedBefore;
        String filename;
        // START and SET_ITEM do nothing here beyond having started the service.
        if (action.equals("com.pribevia.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.pribevia.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveFile ignores the request.
            filename = intent.getStringExtra("com.pribevia.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null
                    && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs only
            // when the change time is later than the save time. For example, a change at 1500
            // after a save at 1000 saves, while no change since then skips.
            savedBefore = intent.getBooleanExtra("com.pribevia.extra.ONLY_IF_CHANGED",
                    false);
            if (!savedBefore || this.hasUnsavedChanges())
                // When asked to save only if changed, skip an unchanged cache
            {
                this.saveCache(filename);
            }
        } else if (action.equals("com.pribevia.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.pribevia.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null
                    && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            // Uses the same fallback as SAVE_CACHE. A request for the name already loading is
            // dropped by loadFile.
            this.loadFile(filename);
        } else if (action.equals("com.pribevia.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.pribevia.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.pribevia.extra.FROM_URI");
            // The same local variable is reused here to hold OVERWRITE for startDownload; the
            // return value of startDownload is not used.
            savedBefore = intent.getBooleanExtra("com.pribevia.extra.OVERWRITE", false);
            boolean isPlayback = intent.getBooleanExtra(
                    "com.pribevia.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                    intent
                            .getParcelableExtra(
                                    "com.pribevia.extra.AUTOPLAY_INTENT");
            this.startDownload(url, savedBefore, isPlayback, playIntent);
        } else if (action.equals("com.pribevia.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.pribevia.extra.FROM_URI");
            this.delete(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again; onRebind
     * is not overridden here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Receives downloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result belongs to the current file when its AUDIO_CACHE_FILENAME equals
            // currentFilename. For every action except DOWNLOADED, a result for another file is
            // still applied when the active map already has the key, and otherwise it is ignored.
            String action = intent.getAction();
            // Check whether the receiver is still relevant
            String filename = intent.getStringExtra("com.pribevia.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null
                    && filename.equals(currentFilename);
            if ("com.pribevia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrent && !cacheMap.hasItem(fromUri))) {
                    ;
                } else {
                    String toPath =
                            intent.getStringExtra("com.pribevia.extra.TO_PATH");
                    // Mark that this item is downloading
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URL is added again here, so a download this instance learns about only
                    // through this broadcast is also tracked; the set ignores duplicates.
                    addDownloadingUrl(fromUri);
                    // Broadcast that the file is downloading
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // For a result that belongs here, the item is flagged cached and marked DOWNLOADED,
            // optional autoplay is sent, the URL is untracked, DOWNLOADED is broadcast, and the
            // foreground count is lowered. A result for another file is also passed to
            // AudioCacheUpdater, so both parts can run for one result.
            if ("com.pribevia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    ;
                } else {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.pribevia.extra.TO_PATH");
                        // Mark that this file is downloaded
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Check if autoplay immediately
                        boolean doAutoplay = intent
                                .getBooleanExtra("com.pribevia.extra.AUTOPLAY",
                                        false);
                        // A cancelled PendingIntent only skips playback; the download still counts
                        // as complete.
                        if (doAutoplay) {
                            // Autoplay
                            PendingIntent autoplayIntent =
                                    intent
                                            .getParcelableExtra(
                                                    "com.pribevia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                        // The count is lowered when the result belongs to the current file or its
                        // URL is still tracked. This check must come before the removal below,
                        // because afterwards isDownloading would always be false. For example,
                        // with the count at 1 and the URL tracked, it drops to 0, the map is saved
                        // and the notification is removed.
                        boolean doRelease = isCurrent;
                        if (!doRelease && isDownloading(fromUri)) doRelease = true;
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        // Broadcast that the file is downloaded
                        broadcastDownloaded(fromUri, toPath);
                        if (doRelease) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                // No more active downloads: save and leave
                                // the foreground
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for a cache file that is no longer current is recorded in
                    // that file by AudioCacheUpdater. Every original extra, including AUTOPLAY and
                    // AUTOPLAY_INTENT, is copied so the updater's SAVED result can autoplay. That
                    // result comes back through AudioCacheUpdaterReceiver, which lowers the count
                    // if the URL is still tracked. Nothing is sent if the file name, key or path
                    // is empty.
                    if (!isCurrent) {
                        // Ask the updater to record the key->path pair in
                        // the cache file the download was started for
                        String toPath =
                                intent.getStringExtra("com.pribevia.extra.TO_PATH");
                        if (filename == null || filename.isEmpty())
                            ;
                        else
                        if (fromUri == null || fromUri.isEmpty())
                            ;
                        else
                        if (toPath == null || toPath.isEmpty())
                            ;
                        else {
                            Intent updateIntent =
                                    new Intent(
                                            "com.pribevia.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(
                                    "com.pribevia.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra(
                                    "com.pribevia.extra.KEY", fromUri);
                            updateIntent.putExtra(
                                    "com.pribevia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Updates the foreground notification in place. Posting under the same id used by
            // startForeground replaces it, not adding a second one.
            if ("com.pribevia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrent && !cacheMap.hasItem(fromUri))) {
                    ;
                } else {
                    long progressBytes =
                            intent.getLongExtra("com.pribevia.extra.PROGRESS_BYTES",
                                    0);
                    long totalBytes =
                            intent.getLongExtra("com.pribevia.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pribevia.extra.TO_PATH");
                    String description = "";
                    // Shows only the last path segment. For example, "/cache/audio/a1.mp3" becomes
                    // "a1.mp3". A backslash separator is tried only when the path has no '/', and
                    // a path with neither is shown whole.
                    if (toPath != null) {
                        description = toPath;
                        // Get just the file name from the path
                        int dirSepIndex =
                                description.lastIndexOf('/');
                        if (dirSepIndex < 0)
                            dirSepIndex =
                                    description.lastIndexOf('\\');
                        if (dirSepIndex >= 0)
                            description = description
                                    .substring(dirSepIndex + 1);
                    }
                    // Byte counts are narrowed to int for the notification API. With TOTAL_BYTES
                    // missing or 0, setProgress(0, 0, false) shows no progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(description)
                            .setProgress((int) totalBytes,
                                    (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id
                            .audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and lowers the count under the same rule as DOWNLOADED,
            // without sending a separate cancellation broadcast. As there, leaving the foreground
            // saves first.
            if ("com.pribevia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrent && !cacheMap.hasItem(fromUri))) {
                    ;
                } else {
                    // Mark that this item's download was cancelled
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and sends an ERROR broadcast. With no message from the
            // downloader it is the generic form; otherwise it is built here with the message text
            // in the FILE extra. The count is then lowered under the same rule as DOWNLOADED.
            if ("com.pribevia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrent && !cacheMap.hasItem(fromUri))) {
                    ;
                } else {
                    // Mark that there is an error downloading this URI
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message =
                            intent.getStringExtra("com.pribevia.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0)
                        broadcastError();
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.pribevia.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.pribevia.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receives cache loader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With MERGE_AND_DELETE, the named file is a different cache file whose map the loader
            // placed in the registry. Its map absorbs the current entries, becomes the active map
            // under currentFilename, and the source file is deleted. Without it, only a load of
            // currentFilename is applied, through switchCurrent with merging, so entries made
            // while loading are kept. Loads for other names are ignored.
            if ("com.pribevia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.pribevia.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean allowNotFound = false;
                        // Merge the loaded map with the current one and
                        // delete the loaded file
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            // Nothing happens when the name is the current file or the loader left
                            // no map for it; LOADED is then not broadcast either.
                            AudioCacheMap loadedMap = getCacheMap(
                                    filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = deleteCallback;
                                    loadedMap.listener = statusListener;
                                    if (loadedMap != cacheMap && cacheMap
                                            != null)
                                        loadedMap.transferFrom(
                                                cacheMap);
                                    // The merged map is registered under the current file name, so
                                    // the next save writes it there.
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // Delete the file asynchronously
                                File delFile = getFileStreamPath(
                                        filename);
                                // The source file is resolved in the app's private files
                                // directory. Only a failed delete is reported, and then the
                                // broadcast's FILE extra is the path rather than a key.
                                String delPath = delFile.getAbsolutePath();
                                if (delFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    if (!result)
                                                        broadcastErrorMessage(delPath, getString(
                                                                R.string.unable_to_delete_file,
                                                                delPath));
                                                }
                                            });
                                    deleteTask.execute(delPath);
                                }
                                // The consumed file is flagged not found and dropped from the
                                // registry, so isNotFound reports it and its map is not reused.
                                markNotFound(AudioCacheService.this, filename);
                                putCacheMap(filename, null);
                                allowNotFound = true;
                            }
                        }
                        if (allowNotFound) {
                            // Stamping the change time makes the merged or loaded map count as
                            // unsaved, so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCurrent(filename, true);
                        // If the pending to be loaded is this file, then
                        // clear the pending value
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Cancelled, missing and failed loads are reported only for the name still in
            // loadingFilename; results for any other name are ignored.
            if ("com.pribevia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.pribevia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.pribevia.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is only flagged through markNotFound, with no
                // broadcast, and loadingFilename is left as it is.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.pribevia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.pribevia.extra.MERGE_AND_DELETE", false);
                // A merge source that fails to load is ignored; loadingFilename is left unchanged
                // and no broadcast is sent.
                if (mergeAndDelete) ;
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    // Receives cache saver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a result for the name in savingFilename counts. A successful save stamps
            // lastSaveTime, so hasUnsavedChanges stays false until the next change. Then the save
            // slot is freed and any pending load starts.
            if ("com.pribevia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Start the load that was waiting for the save, if any
                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // Cancelled and failed saves free the save slot and start any pending load without
            // stamping lastSaveTime. The changes stay unsaved, so the next saveIfChanged tries
            // again.
            if ("com.pribevia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Start the load that was waiting for the save, if any
                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.pribevia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.pribevia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Start the load that was waiting for the save, if any
                    if (pendingFilename != null
                            && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    // Receives key->path index updater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reports the outcome of recording a finished download in a cache file other than the
            // current one. The key and path come back under KEY and PATH, and the autoplay extras
            // are the ones copied from the downloader's result.
            if ("com.pribevia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    ;
                } else {
                    String toPath =
                            intent.getStringExtra("com.pribevia.extra.PATH");
                    // Check if autoplay immediately
                    boolean doAutoplay = intent
                            .getBooleanExtra("com.pribevia.extra.AUTOPLAY",
                                    false);
                    if (doAutoplay) {
                        // Autoplay
                        PendingIntent autoplayIntent =
                                intent
                                        .getParcelableExtra(
                                                "com.pribevia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    // The count is lowered only for a URL this instance still tracks. DOWNLOADED
                    // is broadcast in both branches, so clients learn of the download either way.
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        // Broadcast that the file is downloaded
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            // No more active downloads: save and leave
                            // the foreground
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            // A cancelled or failed update only untracks the URL and lowers the count when it is
            // still tracked, saving and leaving the foreground at zero; no broadcast is sent to
            // clients.
            if ("com.pribevia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    ;
                } else if (isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) downloadingUrls = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        // No more active downloads: save and leave
                        // the foreground
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.pribevia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pribevia.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    ;
                } else {
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            // No more active downloads: save and leave
                            // the foreground
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
