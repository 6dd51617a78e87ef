/*
 * Downloads a URL to a file path on a worker thread. It broadcasts DOWNLOADING first, PROGRESS at
 * most every 500 ms, and then DOWNLOADED or ERROR. Every broadcast carries the request's extras,
 * so receivers can match it to its download. A response whose MIME type is on the request's
 * unacceptable list counts as an error, and any error deletes the target file.
 */
package com.pribevia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fromUri = intent.getStringExtra("com.pribevia.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.pribevia.extra.TO_PATH");
        this.send(new Intent("com.pribevia.FileDownloader.broadcast.DOWNLOADING"), intent);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                // Accept must be set before getContentType, because reading a header opens the
                // connection.
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.pribevia.extra.ACCEPT_HEADER"));
                // This is the media type without parameters: "audio/mpeg; charset=x" gives
                // "audio/mpeg", and a missing header gives the text "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.pribevia.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) throw new IOException(type);
                // getContentLength returns -1 when the length is unknown, and that value is sent
                // as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastTime = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(toPath)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long time = System.currentTimeMillis();
                        // lastTime starts at 0, so the first chunk always reports. Later reports
                        // come at least 500 ms apart, so the final byte count may never get its
                        // own PROGRESS broadcast.
                        if (time - lastTime >= 500) {
                            lastTime = time;
                            this.send(new Intent("com.pribevia.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.pribevia.extra.PROGRESS_BYTES", progressBytes)
                                    .putExtra("com.pribevia.extra.TOTAL_BYTES", totalBytes), intent);
                        }
                    }
                }
            } finally {
                // disconnect runs even when the type check or the copy throws.
                connection.disconnect();
            }
            this.send(new Intent("com.pribevia.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            // Removes a partial file. On an early failure the file may not exist, and delete just
            // returns false.
            new File(toPath).delete();
            this.send(new Intent("com.pribevia.FileDownloader.broadcast.ERROR").putExtra(
                    "com.pribevia.extra.ERROR_MESSAGE",
                    this.getString(R.string.unable_to_download_file, fromUri)), intent);
        }
    }

    private void send(final Intent broadcast, final Intent intent) {
        // The request's extras are added after the broadcast's own, so a request extra with the
        // same name overwrites it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
