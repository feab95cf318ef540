/*
 * Plays soundboard audio as a service built on AudioService. onStartCommand routes intents by
 * action string to play, pause, skip, stop, rewind or URL playback, and binding returns a
 * ServiceBinder around the service itself. Playing while a track is already playing rewinds it
 * first; once the media player is prepared, the state becomes Playing, the notification is updated
 * and playback starts. Audio focus is requested as a transient gain that lets others duck, and the
 * focus state changes only when the helper reports success. The playback lifecycle hooks are left
 * empty.
 */
package com.mivorio.dev137436.app459684;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so requesting and abandoning focus on
     * API 26 and later pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(Intent intent) {
        // Rewind the current track before starting playback again
        if (playbackState == AudioService.PlaybackState.Playing && player != null
                && player.supportsAction(PlayerCommand.PlaybackAction.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the media player has prepared the track; the notification text joins the
        // current title and the localized playing label in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onTrackPositionChanged(final String _id, final long progress) {

    }

    @Override
    protected final void onTitleChanged(final String _id) {

    }

    @Override
    final int getPauseMode() {
        return 1;
    }

    @Override
    public final String getPlayAction(){
        return "com.mivorio.dev137436.app459684.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev137436.app459684.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.mivorio.dev137436.app459684.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.mivorio.dev137436.app459684.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.mivorio.dev137436.app459684.soundboard.action.REWIND";
    }

    @Override
    final int getPlaybackMode() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions request focus by stream
        // type instead. A request is made only when focus is not held and a helper exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioService.AudioFocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioService.AudioFocusState.Focused;
            }
        } else {
            if (audioFocusState != AudioService.AudioFocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioService.AudioFocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Transient gain that allows ducking and accepts delayed gain. With
            // setWillPauseWhenDucked(true) the system does not duck this app by itself; the audio
            // focus helper, registered as the listener, receives the change.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state drops to NoFocusNoDuck only after the helper reports a successful abandon;
            // otherwise it stays Focused.
            if (audioFocusState == AudioService.AudioFocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioService.AudioFocusState.NoFocusNoDuck;
            }
        } else {
            if (audioFocusState == AudioService.AudioFocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioService.AudioFocusState.NoFocusNoDuck;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and actions that match none of the branches are ignored. The
        // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter and are matched by
        // literal strings.
        if (intent != null) {
            final String action = intent.getAction();

            if(getPlayAction().equals(action)) {
                play(intent);
            } else if(getPauseAction().equals(action)) {
                pause(true);
            } else if(getSkipAction().equals(action)) {
                skip();
            } else if(getStopAction().equals(action)) {
                stop();
            } else if(getRewindAction().equals(action)) {
                rewind();
            } else if("com.mivorio.dev137436.app459684.soundboard.action.URL".equals(action)){
                playUrl(intent);
            } else if("com.mivorio.dev137436.app459684.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.mivorio.dev137436.app459684.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }


}
