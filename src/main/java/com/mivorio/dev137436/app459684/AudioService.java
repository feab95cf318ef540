package com.mivorio.dev137436.app459684;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist, or a single address, through MediaPlayer. It is started with the
 * action strings that the get...Action methods return, hands a ServiceBinder to clients that bind,
 * and reports every change as a local broadcast. While playing it runs in the foreground with a
 * notification naming the track, and holds audio focus.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Playing, Preparing, Paused, Stopped}

    /** The player's state; getState reports it under the same name. */
    public enum PlaybackState {Playing, Preparing, Paused, Stopped}

    public enum AudioFocusState {Focused, NoFocusNoDuck, NoFocusCanDuck}

    /** A MediaPlayer that knows whether its source is a live stream. */
    static class Player extends MediaPlayer {
        private final boolean live;

        Player(boolean live) {
            this.live = live;
        }

        /** A live stream has no timeline to seek in or to hold its place in while paused. */
        boolean supportsAction(PlayerCommand.PlaybackAction action) {
            return !live;
        }
    }

    private static final String EXTRA = "com.mivorio.dev137436.app459684.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app459684.broadcast.";
    private static final String ACTION = "com.mivorio.dev137436.app459684.audio.action.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The services now created, for onPlaylistLoaded and onPlaylistExpanded; main thread only. */
    private static final List<AudioService> running = new ArrayList<>();

    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** The player type that STATE_CHANGED carries, taken from PLAYER_TYPE. */
    int playMode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentTitle = "";
    private boolean resumeOnFocusGain;
    /** Set while a PLAY waits for its playlist to be loaded. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /** Reports the position each second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                onTrackPositionChanged(currentItem.url, getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playMode = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playMode);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() >= 0) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * How pause works. 0: a source that cannot pause in place (a live stream) is let go, and
     * resuming connects again; 1: the player always pauses in place.
     */
    int getPauseMode() {
        return 0;
    }

    /**
     * What follows a finished or skipped track. 1: the next one in the playlist's play order;
     * 2: nothing, as for single clips, so playback stops.
     */
    int getPlaybackMode() {
        return 1;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or without an index the current track. The track already
     * playing goes on, and a paused one resumes. A PLAY for another playlist (PLAYLIST_ID) with a
     * PLAYLIST_LOAD_INTENT has that playlist loaded first, and starts once it arrives.
     */
    void play(Intent intent) {
        playMode = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playMode);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
            return;
        }
        AudioItem item = currentItem;
        if (playlist != null && (index >= 0 || item == null)) {
            if (!playlist.isValidIndex(index)) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            item = playlist.getItem(index);
            if (item != null) {
                playlist.setCurrentIndex(index);
            }
        }
        if (item == null) {
            return;
        }
        if (isPaused() && AudioItem.isSameTrack(item, currentItem)) {
            resume();
        } else if (player == null || !AudioItem.isSameTrack(item, currentItem)) {
            startTrack(item);
        }
    }

    /** Plays the address in the URL extra, titled by the TITLE extra. */
    void playUrl(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = intent.getStringExtra(EXTRA + "URL");
        builder.title = intent.getStringExtra(EXTRA + "TITLE");
        if (builder.url != null) {
            startTrack(builder.build());
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Pauses playback, or a track still preparing. A pause that the user did not ask for (a
     * passing loss of audio focus) resumes when focus returns.
     */
    void pause(boolean byUser) {
        if (!isPlaying() && playbackState != PlaybackState.Preparing) {
            return;
        }
        resumeOnFocusGain = !byUser;
        if (isPlaying() && (getPauseMode() == 1
                || player.supportsAction(PlayerCommand.PlaybackAction.PAUSE))) {
            player.pause();
        } else {
            releasePlayer();
        }
        stopForeground(false);
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    /** Stops playback, letting go of the player, the track, audio focus and the notification. */
    void stop() {
        releasePlayer();
        currentItem = null;
        currentTitle = "";
        resumeOnFocusGain = false;
        abandonAudioFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        onTitleChanged(null);
    }

    /** Moves on as a user's next does; see getPlaybackMode. */
    void skip() {
        advance(Playlist.AdvanceReason.MANUAL);
    }

    /** Goes back to the start of the track, where the source allows seeking. */
    void rewind() {
        if ((isPlaying() || isPaused()) && player != null
                && player.supportsAction(PlayerCommand.PlaybackAction.SEEK_TO)) {
            player.seekTo(0);
            onTrackPositionChanged(currentItem.url, 0);
        }
    }

    /** Stops the player; the next play prepares the track anew. */
    public void resetPlayer() {
        stop();
    }

    private void advance(Playlist.AdvanceReason reason) {
        int index = getPlaybackMode() == 1 && playlist != null ? playlist.next(reason) : -1;
        if (index < 0) {
            stop();
        } else {
            startTrack(playlist.getItem(index));
        }
    }

    private void resume() {
        if (player == null) {
            startTrack(currentItem);
        } else {
            onPrepared(player);
        }
    }

    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        currentTitle = item.title != null && item.title.length() > 0 ? item.title : item.url;
        player = new Player(item.type.isLiveStream());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        onTitleChanged(item.url);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one.
                String folder = playlist == null ? null : playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, currentTitle));
        stop();
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    void startPlayback() {
        requestAudioFocus();
        player.start();
        onPlaybackStarted();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = getState();
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playMode);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Shows the text in the playback notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(getClass().getName().hashCode(), builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void requestAudioFocus() {
        if (audioFocusState != AudioFocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void abandonAudioFocus() {
        if (audioFocusState == AudioFocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocusState = AudioFocusState.NoFocusNoDuck;
        }
    }

    /**
     * Focus regained resumes a pause that focus loss caused; a passing loss pauses, a loss that may
     * duck lowers the volume, and a lasting loss pauses and gives focus up.
     */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = AudioFocusState.Focused;
            setVolume(1f);
            if (resumeOnFocusGain && isPaused()) {
                resumeOnFocusGain = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocusState = AudioFocusState.NoFocusCanDuck;
            setVolume(0.2f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause(true);
            abandonAudioFocus();
        } else {
            audioFocusState = AudioFocusState.NoFocusNoDuck;
            pause(false);
        }
    }

    private void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    protected void onPlaybackStarted() {
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    protected void onPlaybackPaused() {
        onTrackPositionChanged(currentItem.url, Math.max(getCurrentPosition(), 0));
    }

    protected void onPlaybackStopped() {
        onTrackPositionChanged(null, 0);
    }

    protected void onPlaybackCompleted() {
        onTrackPositionChanged(currentItem.url, 0);
    }

    protected void onTrackPositionChanged(final String _id, final long progress) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
        broadcast(intent);
    }

    protected void onTitleChanged(final String _id) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    public State getState() {
        return State.valueOf(playbackState.name());
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from a file or asset. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the track in milliseconds, or -1 when no player holds one. */
    public int getCurrentPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    /** The current track's title (its address when it has none), or "" when there is none. */
    public String getNowPlayingText() {
        return currentTitle;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a PLAY waiting for its playlist starts once it is loaded; false drops the wait. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Called by the playlist manager's worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** Called by the playlist manager's worker thread with a freshly expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist copy) {
        if (copy == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<>(running)) {
                    service.takePlaylist(copy);
                }
            }
        });
    }

    /**
     * A service that plays the same playlist takes the new copy, its current index set to the
     * track playing; one whose PLAY waits for this playlist takes it and plays.
     */
    private void takePlaylist(Playlist copy) {
        boolean waiting = autoStart && copy.id != null && copy.id.equals(pendingPlaylistId);
        if (!waiting && !copy.isSameAs(playlist)) {
            return;
        }
        for (int i = 0; i < copy.size(); i++) {
            if (AudioItem.isSameTrack(copy.getItem(i), currentItem)) {
                copy.setCurrentIndex(i);
            }
        }
        copy.playerState = getState();
        playlist = copy;
        if (waiting) {
            autoStart = false;
            play(new Intent(getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", pendingIndex));
        }
    }
}
