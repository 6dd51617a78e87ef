/*
 * Track listener that closes dialog 3 and forgets the pending track-info task. It fills the
 * activity's track-info fields from the item plus the returned artist, album and year, then
 * rebuilds the text and shows dialog 2 in place of the old track-info dialog.
 */
package com.pribevia;

final class ShowTrackInfo implements TrackListener {
    final Audio436192 activity;
    final AudioItem item;

    ShowTrackInfo(Audio436192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio436192.forgetTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio436192.buildTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audio436192.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
