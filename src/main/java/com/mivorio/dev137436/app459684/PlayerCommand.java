package com.mivorio.dev137436.app459684;

/**
 * What a player can be told to do. A player reports through supportsAction which of these its
 * current source allows: a live stream can neither seek nor pause in place.
 */
public final class PlayerCommand {
    public enum PlaybackAction {PAUSE, SEEK_TO}

    private PlayerCommand() {
    }
}
