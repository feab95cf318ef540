/*
 * Robolectric tests of AudioService and SoundboardService playback. track registers each URL with
 * ShadowMediaPlayer with a duration and no preparation delay, so a prepare completes on idle(0)
 * and a track ends once idle has moved the main looper clock past its length. boundService creates
 * the service, binds to it and gives it a playlist; send then drives it through onStartCommand
 * with an action, a track index and PLAYER_TYPE. Every local broadcast with one of the five
 * actions is kept in received, which states and last search.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes joined to short names to form the full extra and broadcast action strings.
     */
    static final String E = "com.mivorio.dev137436.app459684.extra.";
    static final String B = "com.mivorio.dev137436.app459684.broadcast.";
    final List<Intent> received = new ArrayList<>();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A track whose source the MediaPlayer shadow plays for durationMs. */
    static AudioItem track(String url, AudioItem.Type type, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.title = "T " + url.charAt(url.length() - 1);
        b.type = type;
        return b.build();
    }

    static Playlist playlist(AudioItem... items) {
        Playlist p = new Playlist();
        p.id = "tracks";
        for (AudioItem i : items) {
            p.items.add(i);
        }
        return p;
    }

    static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    List<String> states() {
        List<String> s = new ArrayList<>();
        for (Intent i : received) {
            if ((B + "STATE_CHANGED").equals(i.getAction())) {
                s.add(i.getStringExtra(E + "STATE"));
            }
        }
        return s;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
            if ((B + action).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    static void send(AudioService s, String action, int index) {
        // PLAYER_TYPE 3 matches the start intent in boundService; the tests only check that it
        // comes back on STATE_CHANGED.
        s.onStartCommand(new Intent(action).putExtra(E + "TRACK_INDEX", index).putExtra(E + "PLAYER_TYPE", 3), 0, 1);
    }

    AudioService boundService(Playlist p) {
        Intent start = new Intent("com.mivorio.dev137436.app459684.audio.action.START").putExtra(E + "PLAYER_TYPE", 3);
        AudioService s = Robolectric.buildService(AudioService.class, start).create().get();
        // The playlist is set through the instance the binder hands back.
        AudioService bound = (AudioService) ((ServiceBinder<?>) s.onBind(start)).serviceRef.get();
        bound.setPlaylist(p);
        return bound;
    }

    @Test
    public void playsAnItemOfThePlaylistAndBroadcasts() {
        AudioItem station = track("http://localhost/s2", AudioItem.Type.LIVE_STREAM, 600000);
        AudioService s = boundService(playlist(track("http://localhost/s1", AudioItem.Type.LIVE_STREAM, 600000), station));
        send(s, s.getPlayAction(), 1);
        // Preparing right after the command; Playing needs the looper idled, since the prepare
        // completes only then even with no delay.
        assertEquals(AudioService.State.Preparing, s.getState());
        idle(0);
        assertTrue(s.isPlaying() && s.isStreaming());
        assertSame(station, s.getCurrentItem());
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, s.getPlaylist().playerState);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(E + "PLAYER_TYPE", 0));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("T 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(E + "NOW_PLAYING_TEXT"));
        assertNotNull(last("POSITION_CHANGED"));
        assertEquals("T 2", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());
        // Focus is requested as playback starts.
        assertEquals(AudioService.AudioFocusState.Focused, s.audioFocusState);

        // Stop releases what play took: the current track, the foreground state and audio focus.
        send(s, s.getStopAction(), -1);
        assertTrue(s.isStopped());
        assertFalse(s.hasCurrentTrack());
        assertEquals(-1, s.getCurrentPosition());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardPlaysAClipFromTheUrlAction() {
        AudioItem clip = track("http://localhost/c1", AudioItem.Type.FILE, 3000);
        SoundboardService s = Robolectric.buildService(SoundboardService.class).create().get();
        ((SoundboardService) ((ServiceBinder<?>) s.onBind(new Intent())).serviceRef.get()).setPlaylist(playlist(clip));
        s.onStartCommand(new Intent("com.mivorio.dev137436.app459684.soundboard.action.URL")
                .putExtra(E + "URL", clip.url).putExtra(E + "TITLE", "Bell"), 0, 1);
        idle(0);
        assertTrue(s.isPlaying());
        assertEquals("Bell (playing)", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());
        // The 3000 ms clip is 1000 ms in, so a restart shows as a position under 1000 below.
        idle(1000);
        assertEquals(1000, s.getCurrentPosition());
        // PLAY of the clip playing restarts it from 0.
        send(s, s.getPlayAction(), 0);
        idle(0);
        assertTrue(s.isPlaying());
        assertTrue(s.getCurrentPosition() < 1000);
        // The soundboard's PAUSE_IF_PLAYING and PLAY_IF_PAUSED take effect at once, with no looper
        // idle.
        send(s, "com.mivorio.dev137436.app459684.soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(s.isPaused());
        send(s, "com.mivorio.dev137436.app459684.soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(s.isPlaying());
        // A finished clip stops rather than moving on.
        idle(3000);
        assertTrue(s.isStopped());
    }

    @Test
    public void finishedTracksMoveOnByTheRepeatMode() {
        AudioItem a = track("http://localhost/f1", AudioItem.Type.FILE, 1000);
        AudioService s = boundService(playlist(a, track("http://localhost/f2", AudioItem.Type.FILE, 1000)));
        // Each track lasts 1000 ms: idle(0) prepares the first, and each idle(1000) after that
        // ends the track then playing.
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(s, s.getPlayAction(), 0);
        idle(0);
        // With ONE_TRACK the end of a restarts a, so it is still current.
        idle(1000);
        assertSame(a, s.getCurrentItem());
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertTrue(s.isPlaying());
        // Past the last track with repeat OFF, playback stops instead of wrapping to index 0.
        idle(1000);
        assertTrue(s.isStopped());
        // Previous and next still move the index while stopped.
        send(s, s.getPreviousAction(), -1);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        send(s, s.getNextAction(), -1);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseHoldsAFileInPlaceAndReconnectsALiveStream() {
        AudioService s = boundService(playlist(track("http://localhost/p1", AudioItem.Type.FILE, 9000),
                track("http://localhost/p2", AudioItem.Type.LIVE_STREAM, 9000)));
        send(s, s.getPlayAction(), 0);
        idle(0);
        idle(500);
        send(s, s.getPauseAction(), -1);
        assertTrue(s.isPaused());
        // A FILE pauses in place at 500 ms, and play resumes there without a new prepare.
        assertEquals(500, s.getCurrentPosition());
        send(s, s.getPlayAction(), -1);
        assertTrue(s.isPlaying());
        send(s, s.getRewindAction(), -1);
        idle(0);
        assertEquals(0, s.getCurrentPosition());

        send(s, s.getPlayAction(), 1);
        idle(0);
        send(s, s.getPauseAction(), -1);
        assertTrue(s.isPaused());
        // A LIVE_STREAM has no position once paused, and play prepares it again, hence Preparing
        // before the idle.
        assertEquals(-1, s.getCurrentPosition());
        send(s, s.getPlayAction(), -1);
        assertEquals(AudioService.State.Preparing, s.getState());
        idle(0);
        assertTrue(s.isPlaying());
    }

    @Test
    public void focusLossPausesAndAPassingLossResumes() {
        AudioService s = boundService(playlist(track("http://localhost/a1", AudioItem.Type.FILE, 9000)));
        send(s, s.getPlayAction(), 0);
        idle(0);
        // The listener the service passed with its last focus request, called directly to deliver
        // focus changes.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(s.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.isPlaying());
        // A permanent loss sets NoFocusNoDuck, and a later gain leaves playback paused rather than
        // resuming it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(s.isPaused());
        assertEquals(AudioService.AudioFocusState.NoFocusNoDuck, s.audioFocusState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.isPaused());
    }

    @Test
    public void anUnplayableSourceIsReportedAsError() {
        // Built without track, so the shadow player has no media info for this URL and the play
        // fails.
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = "http://localhost/missing";
        b.title = "Gone";
        AudioService s = boundService(playlist(b.build()));
        send(s, s.getPlayAction(), 0);
        idle(0);
        assertEquals("Unable to play Gone", last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertTrue(s.isStopped());
        // The state goes straight from Preparing to Stopped, with no Playing in between.
        assertEquals(List.of("Preparing", "Stopped"), states());
    }
}
