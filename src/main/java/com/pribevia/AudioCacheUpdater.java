/*
 * Marks one key as cached in a persisted cache map and rewrites the map file, running in the
 * foreground like the saver. The registered map is used when present. Otherwise the file is read
 * into a new map, which starts empty if the file does not exist. The result broadcast carries all
 * of the request's extras, with SAVED or ERROR as its action.
 */
package com.pribevia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.pribevia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pribevia.extra.KEY");
        Intent result = new Intent("com.pribevia.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Reading the file when no map is registered keeps the entries saved earlier, instead
            // of overwriting the file with only this key.
            if (map == null) {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                        this.openFileInput(filename)))) {
                    map.read(in);
                } catch (FileNotFoundException ignored) {
                }
            }
            // Only the last name component of the given path is stored, because getFilePath joins
            // it to the cache directory; a path ending in "/abc.mp3" stores "abc.mp3".
            map.setItemPath(key, new File(intent.getStringExtra("com.pribevia.extra.PATH")).getName());
            map.setItemFlag(key, true);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    this.openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException e) {
            result.setAction("com.pribevia.AudioCacheUpdater.broadcast.ERROR");
        }
        // Copying every request extra lets receivers match the result to the key and path they
        // asked about.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
