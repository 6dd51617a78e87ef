/*
 * Reads artist, album and year metadata from a local path or an HTTP(S) address on a background
 * thread and delivers the result on the main thread. A runtime failure of the retriever runs the
 * error callback instead of the listener. Metadata that is empty in all three fields reaches the
 * listener as null.
 */
package com.pribevia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

    private final TrackListener listener;
    private final Runnable error;
    private boolean failed;

    TrackInfoTask(final TrackListener listener, final Runnable error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network sources use the overload that takes request headers, here an empty map.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            final TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The result is null only when all three fields are empty; a track with only a year
            // still returns an object.
            return (trackInfo.artist + trackInfo.album + trackInfo.year).isEmpty() ? null : trackInfo;
        } catch (final RuntimeException e) {
            this.failed = true;
            return null;
        } finally {
            try {
                // release runs on every path, failures included, so the retriever is always freed.
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
    }

    private static String metadata(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        // failed is set in doInBackground, which has finished by the time this runs; the listener
        // is skipped on failure.
        if (this.failed) {
            this.error.run();
        } else {
            this.listener.onTrackInfo(trackInfo);
        }
    }
}
