/*
 * Supplies the layout and feed URL string that YouTubeActivityBase builds the screen from, adds
 * the youtube_menu items, and gives the refresh start and finish hooks no work.
 */
package com.mivorio.dev137436.app459684;

import android.view.Menu;

/** The YouTube channel screen: the videos of the channel whose feed youtube_feed_url names. */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_activity);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items stay in the menu; whether it shows is left to the base class's return
        // value.
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRefreshStarted() {
    }

    @Override
    protected void onRefreshFinished() {
    }
}
