/*
 * Wraps the system AudioManager for one AudioService. It requests and abandons focus either
 * through an AudioFocusRequest or through the older stream-based calls, and turns focus changes
 * into resume or pause calls on that service. Each method reports true only when the system
 * answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package com.pribevia;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusListener(final AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(final AudioFocusRequest request) {
        return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(final int streamType) {
        // This listener is registered with the request, so onAudioFocusChange receives the later
        // focus changes.
        return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(final AudioFocusRequest request) {
        return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Passing null makes play only resume the paused track, since a null intent carries no
            // new source.
            this.service.playIfPaused(null);
        } else if (focusChange < 0) { // AUDIOFOCUS_LOSS, _LOSS_TRANSIENT, _LOSS_TRANSIENT_CAN_DUCK
            this.service.pauseIfPlaying();
        }
    }
}
