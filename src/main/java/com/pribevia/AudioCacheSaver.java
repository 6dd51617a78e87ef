/*
 * Writes the registered cache map for a filename to app-private storage on a worker thread while
 * running as a foreground service. It then broadcasts SAVED, or ERROR on an I/O failure, with the
 * filename echoed back.
 */
package com.pribevia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground with an audio_cache channel notification when it is
        // created, before any intent is handled.
        this.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.pribevia.extra.FILENAME");
        Intent result = new Intent("com.pribevia.AudioCacheSaver.broadcast.SAVED");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                this.openFileOutput(filename, MODE_PRIVATE)))) {
            AudioCacheService.getCacheMap(filename).write(out);
        } catch (IOException e) {
            result.setAction("com.pribevia.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.pribevia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
