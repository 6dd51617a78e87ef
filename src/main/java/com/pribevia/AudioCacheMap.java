/*
 * Keeps one cache record per key in a concurrent map: stored file name, cached flag, download
 * status and progress. Only the name and the flag are serialized to a data stream. Setters create
 * a record on first use, while readers fall back to a fresh default record without storing it.
 * transferFrom merges another map into this one; when both hold different cached files for a key,
 * it deletes the other map's file in the background.
 */
package com.pribevia;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {

    interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheSession.StatusListener listener;
    DeleteCallback deleteCallback;

    AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores a default record when the key is absent, so every setter below works on a
     * stored record.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    void setItemStatus(final String key, final CacheItem.CacheState status) {
        this.obtain(key).status = status;
        // The listener is told after the status is stored, so a getItem call from inside it
        // already sees the new state.
        if (this.listener != null) this.listener.onStatusChanged(key, status);
    }

    void setProgress(final String key, final int percent) {
        this.obtain(key).progress = percent;
    }

    void setItemFlag(final String key, final boolean cached) {
        this.obtain(key).cached = cached;
    }

    void setItemPath(final String key, final String path) {
        this.obtain(key).path = path;
    }

    boolean isCached(final String key) {
        return this.getItem(key).cached;
    }

    boolean hasItem(final String key) {
        return this.items.containsKey(key);
    }

    /**
     * An unknown key yields a new default record (empty path, not cached) that is not added to the
     * map, so hasItem stays false.
     */
    CacheItem getItem(final String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getFilePath(final String key) {
        String path = this.getItem(key).path;
        // Stored paths are bare file names relative to getDirectory(). An empty name yields an
        // empty string rather than the bare directory.
        return path.length() > 0 ? this.getDirectory() + "/" + path : "";
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Audio436192";
    }

    /**
     * The name is the hex hash of the whole key plus the extension of its last path segment. A key
     * ending in "/song.mp3" gives the hash hex followed by ".mp3". A segment without a dot, or no
     * segment at all, adds nothing.
     */
    String createFileName(final String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return Integer.toHexString(key.hashCode()) + (dot >= 0 ? segment.substring(dot) : "");
    }

    /**
     * A record from other replaces ours unless ours is cached. When both are cached under
     * different file names, ours is kept, the other's file is deleted asynchronously, and the
     * outcome goes to deleteCallback.
     */
    void transferFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem own = this.items.get(key);
            if (own == null || !own.cached) {
                this.items.put(key, item);
            } else if (item.cached && !item.path.equals(own.path)) {
                // The path is resolved before the task starts, so the callback receives the exact
                // path that was passed for deletion.
                String path = other.getFilePath(key);
                new FileDeleteTask(result -> {
                    if (this.deleteCallback != null) this.deleteCallback.onDelete(key, path, result);
                }).execute(path);
            }
        }
    }

    /**
     * The format is an int count, then per entry the key, the file name and the cached flag;
     * status and progress are not stored. A zero or negative count reads nothing, and a key
     * already present is overwritten.
     */
    void read(final DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            this.items.put(key, item);
        }
    }

    void write(final DataOutputStream out) throws IOException {
        // Copying first keeps the written count equal to the number of entries written, even if
        // the live map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(this.items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().cached);
        }
    }
}
