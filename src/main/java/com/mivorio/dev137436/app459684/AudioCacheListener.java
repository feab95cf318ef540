package com.mivorio.dev137436.app459684;

/**
 * Implemented by what follows the audio cache; ItemListener hears each item's status change.
 */
public interface AudioCacheListener {
    interface ItemListener {
        void onItemStatusChanged(String fromUri, CacheItem.Status status);
    }
}
