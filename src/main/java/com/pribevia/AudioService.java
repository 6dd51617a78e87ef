/*
 * Base service for media playback. It owns one PlayerControl, tracks playback state, and keeps a
 * foreground notification whose rewind, play/pause, skip and stop buttons send the subclass's own
 * actions back to it. play sets a new source and prepares it asynchronously; onPrepared then
 * starts playback, and completion either skips to the next playlist item or stops. stop releases
 * the player and ends the service. Subclasses supply the hooks, action names and focus handling.
 * The playlist shown in the notification title is a static shared by every instance.
 */
package com.pribevia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    /**
     * Set by playlistLoaded or playlistExpanded; only its title is read here, for the
     * notification.
     */
    private static Playlist playlist;

    AudioFocusListener audioFocusListener;
    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl player;
    /**
     * URI string of the current track. play compares against it to choose between loading a new
     * source and resuming, and stop clears it.
     */
    private String source;
    private String trackTitle;
    /**
     * The current item's id in the playlist, used by skip to find the next track and passed to
     * onTrackTimeUpdated.
     */
    private String trackId;

    protected abstract void onPause();

    protected abstract void onStop();

    protected abstract void onRewind();

    protected abstract void onComplete();

    protected abstract void onSourceChanged(String source);

    protected abstract void onTrackTimeUpdated(String currentTrackId, long time);

    abstract int getPlaybackMode();

    abstract int getDefaultMode();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    static void playlistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void playlistExpanded(final Playlist prototype) {
        AudioService.playlist = prototype;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.audioFocusListener = new AudioFocusListener(this);
        // Notification channels exist only from API 26. The id must match the "audio_playback"
        // channel used in updateNotificationText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * A data URI different from the current source is loaded. Anything else, including a null
     * intent or the same URI, resumes a paused track and leaves any other state as it is.
     */
    void play(final Intent intent) {
        final Uri uri = (intent != null) ? intent.getData() : null;
        if ((uri != null) && !uri.toString().equals(this.source)) {
            // The player is created once and reused through reset until stop releases it.
            if (this.player == null) {
                this.player = new PlayerControl();
                this.player.setOnPreparedListener(this);
                this.player.setOnCompletionListener(this);
                this.player.setOnErrorListener(this);
            }
            // reset returns the player to its idle state so a new data source can be set, even
            // while a track is playing.
            this.player.reset();
            this.player.setAudioAttributes(getAudioAttributes());
            this.source = uri.toString();
            this.trackTitle = intent.getStringExtra("com.pribevia.extra.TITLE");
            this.trackId = intent.getStringExtra("com.pribevia.extra.TRACK_ID");
            try {
                this.player.setDataSource(this, uri);
                setPlaybackState(PlaybackState.Preparing);
                this.player.prepareAsync();
                onSourceChanged(this.source);
            } catch (IOException e) {
                // A source that cannot be set stops the whole service and clears source.
                stop();
            }
        } else if (this.playbackState == PlaybackState.Paused) {
            // Resuming reuses onPrepared, which sets Playing, refreshes the notification and
            // requests focus before starting the player.
            onPrepared(this.player); // resumes as when prepared
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Playing must be set before the notification is built, so that it shows the Pause action.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        onComplete();
        // In the default mode playback goes on with the next item; any other mode ends playback
        // after this track.
        if (getPlaybackMode() == getDefaultMode()) {
            skip();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void startPlayer() {
        // Focus is requested before every start, resumes included.
        requestAudioFocus();
        this.player.start();
    }

    void pause(final boolean abandonFocus) {
        // Only a Playing track is paused and its position reported. Focus is still abandoned on
        // request when nothing was playing.
        if (this.playbackState == PlaybackState.Playing) {
            this.player.pause();
            setPlaybackState(PlaybackState.Paused);
            onTrackTimeUpdated(this.trackId, this.player.getCurrentPosition());
            // With the state now Paused, the rebuilt notification shows the bare title and a Play
            // action.
            updateNotificationText(getTrackTitle());
            onPause();
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        // Focus is kept, so a later AUDIOFOCUS_GAIN can resume the track through playIfPaused.
        pause(false);
    }

    void playIfPaused(final Intent intent) {
        if (this.playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        if (this.player != null) {
            // The position is reported before release, since the player cannot be queried
            // afterwards. A later play then builds a new player.
            onTrackTimeUpdated(this.trackId, this.player.getCurrentPosition());
            this.player.release();
            this.player = null;
        }
        this.source = null;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        onStop();
        stopForeground(true);
        stopSelf();
    }

    void rewind() {
        // Seeking is skipped when there is no player or the stream has no known duration.
        if ((this.player != null) && this.player.supports(PlayerControl.Command.SEEK_TO)) {
            this.player.seekTo(0);
            onRewind();
        }
    }

    void skip() {
        final Playlist playlist = Audio436192_PlaylistManager.getCurrentPlaylist();
        AudioItem next = null;
        // Checks each pair of neighbours for the one whose earlier file equals trackId. With files
        // a, b, c and trackId b, i=2 matches and c is next. The last item, an unknown id or a
        // missing playlist all stop playback.
        for (int i = 1; (playlist != null) && (next == null) && (i < playlist.items.size()); i++) {
            if (playlist.items.get(i - 1).file.equals(this.trackId)) {
                next = playlist.items.get(i);
            }
        }
        if (next != null) {
            // The file serves as both URI and track id, so the next skip can find this item.
            play(new Intent(getPlayAction(), Uri.parse(next.file), this, getClass())
                    .putExtra("com.pribevia.extra.TITLE", next.title)
                    .putExtra("com.pribevia.extra.TRACK_ID", next.file));
        } else {
            stop();
        }
    }

    void openUrl(final Intent intent) {
        // NEW_TASK is needed to start an activity from a service context.
        startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void setPlaybackState(final PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    String getTrackTitle() {
        return this.trackTitle;
    }

    /**
     * Rebuilding on each call keeps the play/pause button in step with playbackState;
     * startForeground with the same id updates the shown notification.
     */
    void updateNotificationText(final String text) {
        final boolean playing = (this.playbackState == PlaybackState.Playing);
        // Every PendingIntent uses request code 0 but a different action, so none of them replaces
        // another.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle((AudioService.playlist != null) ? AudioService.playlist.title : null)
                .setContentText(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_rew, "Rewind", PendingIntent.getService(this, 0,
                        new Intent(getRewindAction(), null, this, getClass()), 0))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", PendingIntent.getService(this, 0,
                                new Intent(playing ? getPauseAction() : getPlayAction(), null, this, getClass()), 0))
                .addAction(android.R.drawable.ic_media_next, "Skip", PendingIntent.getService(this, 0,
                        new Intent(getSkipAction(), null, this, getClass()), 0))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", PendingIntent.getService(this, 0,
                        new Intent(getStopAction(), null, this, getClass()), 0))
                .build());
    }
}
