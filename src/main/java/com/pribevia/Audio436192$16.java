package com.pribevia;

final class Audio436192$16 implements PlaylistListener {
    final Audio436192 activity;
    final AudioItem item;

    Audio436192$16(Audio436192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result) {
        Audio436192.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onPlaylistError(String html, int code) {
        if(code != -3 && code != -1) {
            return;
        }

        this.activity.lastBadHtml = html;
    }
}
