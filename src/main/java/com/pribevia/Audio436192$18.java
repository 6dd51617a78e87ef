package com.pribevia;

final class Audio436192$18 implements Runnable {
    final Audio436192 activity;
    final AudioItem item;

    Audio436192$18(Audio436192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio436192.access$5300(this.activity);
        Audio436192.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio436192.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
