package com.mivorio.dev137436.app459684;

/** How an item is played: streamed from its URL, or downloaded to the audio cache first. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
