/*
 * Deletes one file on a background thread and passes the boolean outcome to an optional callback
 * on the main thread.
 */
package com.pribevia;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; false means nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
