/*
 * Runnable that first closes dialog 3, the pending track-info task and the track-info dialog. It
 * then fills the activity's track-info fields from the item's title and description alone,
 * blanking artist, album, year and shoutcast. Finally it rebuilds the info text and shows dialog
 * 2.
 */
package com.pribevia;

final class ShowPlaylistInfo implements Runnable {
    final Audio436192 activity;
    final AudioItem item;

    ShowPlaylistInfo(Audio436192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio436192.forgetTrackInfoTask(this.activity);
        Audio436192.removeTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio436192.buildTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
