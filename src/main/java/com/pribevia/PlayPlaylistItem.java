/*
 * Listener for one item's playlist lookup: a result plays the item's first stream on the activity,
 * and an error with code -3 or -1 stores its html in the activity's lastBadHtml, while other codes
 * are ignored.
 */
package com.pribevia;

final class PlayPlaylistItem implements PlaylistListener {
    final Audio436192 activity;
    final AudioItem item;

    PlayPlaylistItem(Audio436192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result) {
        Audio436192.playFirstStream(this.activity, this.item, result);
    }

    @Override
    public final void onPlaylistError(String html, int code) {
        if(code != -3 && code != -1) {
            return;
        }

        this.activity.lastBadHtml = html;
    }
}
