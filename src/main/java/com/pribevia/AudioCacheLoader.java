/*
 * Loads a saved cache map from app-private storage on a worker thread, registers it with
 * AudioCacheService under its filename, and reports the outcome by local broadcast. The action
 * starts as LOADED and is replaced by FILE_NOT_FOUND or ERROR when opening or reading fails. The
 * filename and the merge-and-delete flag are echoed back in every case.
 */
package com.pribevia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.pribevia.extra.FILENAME");
        Intent result = new Intent("com.pribevia.AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                this.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            // Registration happens only after a complete read, so a map that failed part way is
            // never published.
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result.setAction("com.pribevia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result.setAction("com.pribevia.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pribevia.extra.FILENAME", filename)
                .putExtra("com.pribevia.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                        "com.pribevia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
