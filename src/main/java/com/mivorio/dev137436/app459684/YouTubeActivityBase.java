/*
 * Base activity that lists one channel's feed items from a content provider and keeps them fresh
 * through YouTubeService. loadFeed makes sure there is a channel row for the subclass's feed URL
 * and decides whether a refresh is due: it is forced, there is no valid last update, or the last
 * update is more than five minutes old. If one is due, it clears the row's last_update, registers
 * a response receiver and starts the service. Broadcasts for this feed URL start or stop the
 * refresh indicator, and a finished refresh writes a new last_update. A cursor loader feeds the
 * channel's items to the list; onPause tears down the receivers and the service, and onResume sets
 * them up again.
 */
package com.mivorio.dev137436.app459684;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks{
    /**
     * Static, so every instance of every subclass shares it; the latest onCreate sets it, and both
     * receivers compare broadcast URLs against it.
     */
    private static String feedUrl;
    /**
     * Stays -1 until loadFeed finds the channel row. It is the selection argument for the
     * channel's items and for last_update writes.
     */
    private long channelId = -1;

    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Remembers a start request made before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver unless it was already set.
     */
    int themeResId = -1;

    public class YouTubeStartReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
                final String feedUrl = intent.getStringExtra("URL");
                // Only start broadcasts for this activity's feed URL are acted on.
                if (feedUrl != null && feedUrl.equals(YouTubeActivityBase.feedUrl)) {
                    startRefreshAnimation();
                }
            }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String feedUrl = intent.getStringExtra("URL");
            final boolean starting = intent.getBooleanExtra("STARTING", false);

            if(intent.getAction().equals("com.mivorio.dev137436.app459684.intent.action.FEED_STARTING")){
                startRefreshAnimation();
            } else {
                // Broadcasts for other feeds are ignored.
                if (feedUrl == null || !feedUrl.equals(YouTubeActivityBase.feedUrl)) {
                    return;
                }

                // A broadcast without STARTING set to true ends the refresh. The indicator stops
                // and the receiver is removed, so loadFeed can run again. The channel's
                // last_update is stamped with the current date, which the five-minute check reads
                // later.
                if (!starting) {
                    stopRefreshAnimation();
                    unregisterResponseReceiver();

                    final String updateDate = DateUtils.getCurrentDateString();
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", updateDate);
                    cr.update(FeedContract.Channels.CONTENT_URI, values, "_id=?",
                            new String[]{"" + channelId});
                } else {
                    startRefreshAnimation();
                }
            }
        }
    }

    protected abstract String getFeedUrl();

    private void registerStartReceiver() {
        // The null check means the repeated calls from onCreate and onResume register only one
        // receiver.
        if (startReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app459684.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void loadFeed(boolean refresh, boolean isNextPage) {
        // Skipped while a response receiver is registered, which marks a refresh in flight, and
        // when the feed URL is null or empty.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            boolean doRefresh = false;

            Uri channelUri;
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);

            values.put("link", feedUrl);

            // The row is inserted with the feed URL as both title and link; the returned URI is
            // then queried, and its id becomes channelId.
            channelUri = cr.insert(FeedContract.Channels.CONTENT_URI, values);

            String now = DateUtils.getCurrentDateString();

            Cursor cur = cr.query(channelUri, null, null, null, null);
            // If the query returns null or no row, doRefresh stays false and channelId keeps its
            // earlier value.
            if (cur != null && cur.moveToFirst()) {
                channelId = ContentUris.parseId(channelUri);
                // Without force, a refresh happens when last_update is empty, cannot be parsed, or
                // is five minutes old. Example: a last update of 10:00 gives a next update of
                // 10:05, so at 10:06 a refresh runs, while at 10:04 or exactly 10:05 it does not.
                if(!refresh) {
                    String lastUpdate = cur.getString(
                            cur.getColumnIndexOrThrow("last_update"));
                    Date lastUpdateDate = null;

                    if ((lastUpdate != null) && (!lastUpdate.equals(""))) {
                        lastUpdateDate = DateUtils.parseDate(lastUpdate);

                        if (lastUpdateDate != null) {
                            Calendar nextUpdate = Calendar.getInstance();
                            nextUpdate.setTime(lastUpdateDate);
                            nextUpdate.add(Calendar.MINUTE, 5);
                            Date nextUpdateDate = nextUpdate.getTime();

                            Date nowDate = DateUtils.parseDate(now);

                            if (((nextUpdateDate == null) || (nowDate == null) ||
                                    (nextUpdateDate.compareTo(nowDate) < 0))) {
                                doRefresh = true;
                            }
                        } else {
                            doRefresh = true;
                        }
                    } else {
                        doRefresh = true;
                    }
                } else {
                    doRefresh = true;
                }
            }
            // A cursor with no row is closed too.
            if (cur != null) {
                cur.close();
            }

            if (doRefresh) {
                // A forced refresh through refresh() does not call onRefreshStarted.
                if(!refresh) {
                    onRefreshStarted();
                }
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app459684.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Clearing last_update means a refresh cut off before its final broadcast is
                // retried on the next loadFeed, because an empty value forces a refresh.
                ContentValues clearedValues = new ContentValues();
                clearedValues.put("last_update", "");

                cr.update(FeedContract.Channels.CONTENT_URI, clearedValues, "_id=?",
                        new String[]{"" + channelId});

                // The service gets the feed URL, the channel id, the next-page flag and a flag to
                // drop items that are no longer in the feed.
                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                intent.putExtra("NEXT_PAGE", isNextPage);
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract void onRefreshFinished();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    public final void refresh() {
        loadFeed(true, false);
    }

    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The menu item may not exist yet during onCreate or onResume, so the request is kept
            // until onCreateOptionsMenu.
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // onRefreshFinished runs even without a menu item, and onPause also reaches it.
        onRefreshFinished();
        refreshPending = false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        if(themeResId == -1) {
            themeResId = com.mivorio.dev137436.app459684.ThemeResolver.getThemeResId(this);
        }



        registerStartReceiver();

        // loadFeed runs before initLoader, so channelId is already set when onCreateLoader builds
        // its selection.
        loadFeed(false, false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Id 1 is the only loader whose results onLoadFinished hands to the list.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            final String[] projection = { "_id", "title", "video_id",
            "description", "pubdate", "thumb" };

            final String selection = "channel_id = ?";
            final String channelId = Long.toString(this.channelId);
            String[] selectionArgs = { channelId };

            SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app459684" +
                            ".YouTubeRefreshDates",
                    MODE_PRIVATE);

            String lastUpdate = null;

            if (pref != null) {
                lastUpdate = pref.getString(channelId, null);
            }

            String queryString = selection;

            // If a refresh date is stored under this channel id, only items whose last_update is
            // at or after that date are selected.
            if (lastUpdate != null) {
                queryString += " AND last_update >= ?";
                selectionArgs = new String[]{channelId, lastUpdate};
            }

            return new CursorLoader(this,
                    FeedContract.Items.CONTENT_URI, projection,
                    queryString, selectionArgs, null);

        }

        public void onLoadFinished(Loader loader, Object result) {
        Cursor data = (Cursor) result;
        if (loader.getId() != 1) {
        } else {
            // Results from loaders with other ids are ignored.
            swapCursor(data);
        }
    }

        public void onLoaderReset(Loader loader) {
        // Swapping in null drops the list's reference to the cursor that is being reset.
        swapCursor(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Replays an indicator start that arrived before the menu existed.
        if(refreshPending) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();


        // If a refresh was running, the service is stopped before it can stamp last_update; the
        // value stays empty, so the next loadFeed refreshes again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshAnimation();

        stopService(new Intent(this, YouTubeService.class));
    }

    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        // Also runs right after onCreate; this second call does nothing while the refresh started
        // in onCreate still has its receiver registered.
        loadFeed(false, false);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate fills.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }
}
