package com.pribevia;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class PlaylistFetchTask extends AsyncTask<String, Void, PlaylistResult> {

    private final PlaylistListener listener;
    private String text;
    private int code;

    PlaylistFetchTask(final PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(final String... urls) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            final String type = connection.getContentType();
            final PlaylistResult result = new PlaylistResult();
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                    // A PLS entry is "FileN=<address>"
                    final String entry = line.trim().replaceFirst("^(?i)File\\d+=", "");
                    if (entry.startsWith("http://") || entry.startsWith("https://")) {
                        result.urls.add(entry);
                    }
                }
            } finally {
                connection.disconnect();
            }
            this.text = text.toString();
            // An HTML response gets code -1 even if addresses were found; it is checked before the
            // empty case.
            if (((type != null) && type.contains("html")) || this.text.toLowerCase().contains("<html")) {
                this.code = -1;
                return null;
            }
            if (result.urls.isEmpty()) {
                // -3 means the text was read, but no line held an address.
                this.code = -3;
                return null;
            }
            return result;
        } catch (final IOException e) {
            // -2 marks an I/O failure; the error callback gets null text.
            this.text = null;
            this.code = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final PlaylistResult result) {
        if (result != null) {
            this.listener.onPlaylistResult(result);
        } else {
            this.listener.onPlaylistError(this.text, this.code);
        }
    }
}
