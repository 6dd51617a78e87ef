/*
 * Specialises AudioService for a soundboard: most playback hooks are empty, and start intents are
 * routed by action string to play here and to the inherited pause, skip, stop, rewind, URL and
 * conditional play or pause methods. Audio focus is asked for as a transient gain that may duck,
 * through an AudioFocusRequest built once and reused on Android O and later, or through the music
 * stream before that. The shared focusState field keeps focus from being requested or abandoned
 * twice in a row. Pressing play while a sound is playing restarts it from the beginning, and
 * finished preparation sets Playing, updates the notification and starts the player.
 */
package com.pribevia;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by getAudioFocusRequest and cached, so the request and the abandon on Android O
	 * and later pass the same object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	protected final void onPause() {
	}

	@Override
	protected final void onStop() {
	}

	@Override
	protected final void onRewind() {
	}

	@Override
	protected final void onComplete() {
	}

	@Override
	protected final void onSourceChanged(final String source) {
	}

	@Override
	protected final void onTrackTimeUpdated(final String currentTrackId,
			final long time) {
	}

	@Override
	final int getPlaybackMode() {
		return 1;
	}

	@Override
	final int getDefaultMode() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		// The action strings returned by these getters must match the literals compared in
		// onStartCommand, or those intents are ignored.
		return "com.pribevia.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.pribevia.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.pribevia.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.pribevia.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.pribevia.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		if (this.audioFocusRequest == null) {
			// AudioFocusRequest.Builder exists only from Android O, and in this class it is
			// reached only from the SDK_INT >= O branches. With setWillPauseWhenDucked(true) the
			// system calls the listener instead of lowering the volume itself.
			this.audioFocusRequest = new AudioFocusRequest.Builder(
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(
									this.audioFocusListener)
							.build();
		}
		return this.audioFocusRequest;
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is requested only when not already FOCUSED and a listener exists; focusState
			// changes only when requestFocus returns true, so a failed call leaves it unchanged
			// and a later call tries again.
			if ((this.focusState != FocusState.FOCUSED) && (this.audioFocusListener != null) && this.audioFocusListener.requestFocus(getAudioFocusRequest())) {
				this.focusState = FocusState.FOCUSED;
			}
		} else if ((this.focusState != FocusState.FOCUSED) && (this.audioFocusListener != null) && this.audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
			this.focusState = FocusState.FOCUSED;
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Mirrors requestAudioFocus: only a FOCUSED state is released, and the same cached
			// request object is handed back.
			if ((this.focusState == FocusState.FOCUSED) && (this.audioFocusListener != null) && this.audioFocusListener.abandonFocus(getAudioFocusRequest())) {
				this.focusState = FocusState.NO_FOCUS;
			}
		} else if ((this.focusState == FocusState.FOCUSED) && (this.audioFocusListener != null) && this.audioFocusListener.abandonFocus()) {
			this.focusState = FocusState.NO_FOCUS;
		}
	}

	@Override
	final void play(final Intent intent) {
		// A replay while playing seeks to 0 before super.play handles the intent, so the same
		// sound starts over when the player supports SEEK_TO.
		if ((this.playbackState == PlaybackState.Playing) && (this.player != null)
				&& this.player.supports(PlayerControl.Command.SEEK_TO)) {
			this.player.seekTo(0);
		}

		super.play(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		// For a track titled Horn this reads Horn followed by the playing string in parentheses.
		updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A null intent or an unknown action does nothing. URL, PAUSE_IF_PLAYING and
			// PLAY_IF_PAUSED have no getter counterpart.
			if ("com.pribevia.soundboard.action.PLAY".equals(action)) {
				this.play(intent);
			} else if ("com.pribevia.soundboard.action.PAUSE".equals(action)) {
				this.pause(true);
			} else if ("com.pribevia.soundboard.action.SKIP".equals(action)) {
				this.skip();
			} else if ("com.pribevia.soundboard.action.STOP".equals(action)) {
				this.stop();
			} else if ("com.pribevia.soundboard.action.REWIND".equals(action)) {
				this.rewind();
			} else if ("com.pribevia.soundboard.action.URL".equals(action)) {
				this.openUrl(intent);
			} else if ("com.pribevia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.pribevia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means that if the system kills the service, it does not recreate it
		// just to deliver a null intent.
		return START_NOT_STICKY;
	}
}
