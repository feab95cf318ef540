package com.mivorio.dev137436.app459684;

import android.net.Uri;

/** The channels and their video items, served by FeedProvider. */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app459684.feed";

    private FeedContract() {
    }

    /** Columns: _id, title, link (unique), last_update. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /** Columns: _id, title, video_id, description, pubdate, thumb, channel_id, last_update. */
    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
