/*
 * Drives the soundboard playback service under Robolectric by sending it action intents, then
 * checks the shadowed media player, the audio manager and the foreground notification. setUp
 * registers both sources with the shadow media player, installs a two-track playlist and creates
 * the service. tearDown clears that playlist again. Most tests go through send, which starts a
 * command and then advances the main looper past the preparation delay, so the sound is already
 * prepared and started when the assertions run. Tests that need the state before preparation
 * finishes call startCommand directly instead.
 */
package com.pribevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * The two playlist sources. setUp registers both with the shadow media player, so playback
     * from them is simulated.
     */
    private static final String A = "https://example.org/a.mp3";
    private static final String B = "https://example.org/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        // Gives each source a 1000 ms duration and a 10 ms preparation delay. The 10 ms advance in
        // send covers that delay, and soundboardStopsWhenASoundCompletes advances the full 1000 ms
        // to reach the end of a sound.
        for (final String source : new String[] {A, B}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.app, Uri.parse(source)),
                    new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.title = "Soundboard";
        // addTracks takes parallel arrays with one entry per track, so index 0 is A titled Sound A
        // and index 1 is B titled Sound B.
        final Playlist playlist = expander.addTracks(new String[] {A, B}, new String[] {"Sound A", "Sound B"},
                new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // Both the playlist manager and the audio service get the playlist before the service is
        // created. These are static calls, which is why tearDown resets both to null, so that one
        // test cannot see another's playlist.
        Audio436192_PlaylistManager.setCurrentPlaylist(playlist);
        AudioService.playlistLoaded(playlist);
        this.controller = Robolectric.buildService(SoundboardService.class).create();
        this.service = this.controller.get();
    }

    @After
    public void tearDown() {
        Audio436192_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlistLoaded(null);
    }

    /**
     * The action is the soundboard prefix plus the given verb, and the data is the source or null.
     * The title extra is always Sound A, whatever the source, and the track id extra is the source
     * itself.
     */
    private Intent intent(final String action, final String source) {
        return new Intent("com.pribevia.soundboard.action." + action, (source == null) ? null : Uri.parse(source),
                this.app, SoundboardService.class)
                .putExtra("com.pribevia.extra.TITLE", "Sound A")
                .putExtra("com.pribevia.extra.TRACK_ID", source);
    }

    /**
     * The 10 ms advance matches the preparation delay registered in setUp, so a PLAY sent this way
     * has reached STARTED when send returns.
     */
    private void send(final String action, final String source) {
        this.controller.withIntent(intent(action, source)).startCommand(0, 1);
        advance(10); // the preparation delay
    }

    private ShadowMediaPlayer player() {
        return shadowOf(this.service.player);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE));
    }

    private Notification notification() {
        return shadowOf(this.service).getLastForegroundNotification();
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * idleFor runs the main looper's due tasks and moves simulated time forward, which also moves
     * a started shadow player's position.
     */
    private void advance(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPreparesPlaysAndRestartsFromZero() {
        send("PLAY", A);
        assertEquals(State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(this.app, Uri.parse(A)), player().getDataSource());
        assertEquals("Sound A (Playing)", notificationText());
        assertEquals("Soundboard", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(4, notification().actions.length);
        assertSame(this.service.audioFocusListener, audio().getLastAudioFocusRequest().listener);
        advance(500);
        assertTrue(player().getCurrentPositionRaw() >= 500);
        // This PLAY is sent without advancing the looper, so the position must already be back at
        // 0 by the time startCommand returns.
        this.controller.withIntent(intent("PLAY", A)).startCommand(0, 1);
        assertEquals(0, player().getCurrentPositionRaw());
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void pauseThenPlayIfPaused() {
        send("PLAY", A);
        send("PAUSE", null);
        assertEquals(State.PAUSED, player().getState());
        // A plain PAUSE abandons audio focus, unlike PAUSE_IF_PLAYING below, which keeps the
        // service FOCUSED.
        assertEquals(AudioService.FocusState.NO_FOCUS, this.service.focusState);
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
        send("PLAY_IF_PAUSED", null);
        assertEquals(State.STARTED, player().getState());
        assertEquals("Sound A (Playing)", notificationText());
    }

    @Test
    public void pauseIfPlayingPausesOnlyAPlayingSound() {
        // No advance here, so the player is still preparing when the next command arrives. That
        // PAUSE_IF_PLAYING is ignored, and the 10 ms advance inside send then completes
        // preparation and starts playback.
        this.controller.withIntent(intent("PLAY", A)).startCommand(0, 1);
        send("PAUSE_IF_PLAYING", null); // still preparing: ignored, then prepared and played
        assertEquals(State.STARTED, player().getState());
        send("PAUSE_IF_PLAYING", null);
        assertEquals(State.PAUSED, player().getState());
        assertEquals(AudioService.FocusState.FOCUSED, this.service.focusState);
    }

    @Test
    public void stopReleasesAndStopsTheService() {
        send("PLAY", A);
        // The shadow is captured before STOP because service.player is null afterwards.
        final ShadowMediaPlayer player = player();
        send("STOP", null);
        assertEquals(State.END, player.getState());
        assertNull(this.service.player);
        assertTrue(shadowOf(this.service).isStoppedBySelf());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void soundboardStopsWhenASoundCompletes() {
        send("PLAY", A);
        // Advancing by the full 1000 ms duration reaches completion, which releases the player and
        // stops the service.
        advance(1000);
        assertNull(this.service.player);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.playbackState);
        assertTrue(shadowOf(this.service).isStoppedBySelf());
    }

    @Test
    public void skipPlaysTheNextTrackAndStopsAfterTheLast() {
        send("PLAY", A);
        send("SKIP", null);
        assertEquals(State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(this.app, Uri.parse(B)), player().getDataSource());
        assertEquals("Sound B (Playing)", notificationText());
        // Skipping past B, the last track, ends the playlist, so the service stops itself.
        send("SKIP", null);
        assertNull(this.service.player);
        assertTrue(shadowOf(this.service).isStoppedBySelf());
    }

    @Test
    public void rewindSeeksToZero() {
        send("PLAY", A);
        advance(500);
        // The position is read straight after the REWIND command, with no looper advance in
        // between, so the seek to 0 takes effect within the command.
        this.controller.withIntent(intent("REWIND", null)).startCommand(0, 1);
        assertEquals(0, player().getCurrentPositionRaw());
    }

    @Test
    public void urlOpensTheAddressInAViewer() {
        send("URL", "https://example.org/page");
        final Intent viewer = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://example.org/page"), viewer.getData());
        // The viewer is started from the service rather than an activity, which is why the
        // new-task flag must be set.
        assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void losingFocusPausesAndRegainingItPlaysOn() {
        send("PLAY", A);
        final AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the later AUDIOFOCUS_GAIN resumes it on the same
        // player.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player().getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void unreadableSourceStopsTheService() {
        // Registering an IOException makes setting A as the data source fail, so PLAY cannot
        // prepare the sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(this.app, Uri.parse(A)), new IOException("gone"));
        send("PLAY", A);
        assertNull(this.service.player);
        assertTrue(shadowOf(this.service).isStoppedBySelf());
    }
}
