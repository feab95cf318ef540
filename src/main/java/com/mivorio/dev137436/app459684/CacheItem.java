package com.mivorio.dev137436.app459684;

/**
 * One entry of the audio cache list: whether the URI's audio is downloaded, the path of its file,
 * its status as the cache and the player see it, and the download progress.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new item each time, so a caller that changes it changes no other item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
