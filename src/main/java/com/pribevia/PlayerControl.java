package com.pribevia;

import android.media.MediaPlayer;

class PlayerControl extends MediaPlayer {

    enum Command { SEEK_TO }

    boolean supports(final Command command) {
        // a live stream has no duration, so it cannot seek
        return (command == Command.SEEK_TO) && (getDuration() > 0);
    }
}
