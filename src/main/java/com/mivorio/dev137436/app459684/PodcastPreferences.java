package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    /** Default-preferences key holding a PlaybackMode name. */
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** The stored playback mode, STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
