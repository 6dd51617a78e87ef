/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pribevia;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
    final Audio436192 activity;

    TrackInfoError(Audio436192 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
