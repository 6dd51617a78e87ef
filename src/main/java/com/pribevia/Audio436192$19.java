package com.pribevia;

import android.widget.Toast;

final class Audio436192$19 implements Runnable {
    final Audio436192 activity;

    Audio436192$19(Audio436192 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
