/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent announces the feed
 * URL, fetch downloads and pull-parses the feed into one ContentValues row per entry, and store
 * writes those rows into FeedContract.Items for the channel. Nothing is kept between intents
 * beyond the content provider, and a network or parse failure throws before store runs, so the
 * channel's stored items stay as they were.
 */
package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches a channel's Atom feed from the URL extra and stores its entries as the items of the
 * CHANNEL_ID extra. Broadcasts FEED_STARTING before and FEED_PROCESSED (STARTING false) after,
 * also when the fetch fails.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";
    /**
     * Namespace URI of Atom elements; fetch reads a title only in this namespace, so a title
     * element from another namespace inside an entry is skipped.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        sendBroadcast(new Intent("com.mivorio.dev137436.app459684.intent.action.FEED_STARTING")
                .putExtra("URL", url));
        try {
            // fetch returns the whole list before store starts, so an exception partway through
            // the feed writes nothing; a missing CHANNEL_ID is passed on as -1.
            store(fetch(url), intent.getLongExtra("CHANNEL_ID", -1),
                    intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not load " + url, e);
        }
        sendBroadcast(new Intent("com.mivorio.dev137436.app459684.intent.action.FEED_PROCESSED")
                .putExtra("URL", url).putExtra("STARTING", false));
    }

    /** The feed's entries as item rows: title, video_id, description, pubdate, thumb. */
    private static List<ContentValues> fetch(String url)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 seconds; a timeout surfaces as an IOException, which onHandleIntent
        // logs.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        List<ContentValues> entries = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name, so prefixed elements inside an
            // entry are matched by that name alone.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            ContentValues entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("entry")) {
                        entry = new ContentValues();
                    } else if (entry == null) {
                        // Start tags outside an entry, such as the feed-level title, are ignored.
                        continue;
                    } else if (name.equals("title") && ATOM.equals(parser.getNamespace())) {
                        // nextText leaves the parser on the element's end tag, so the loop's
                        // next() moves past it.
                        entry.put("title", parser.nextText());
                    } else if (name.equals("videoId")) {
                        entry.put("video_id", parser.nextText());
                    } else if (name.equals("published")) {
                        entry.put("pubdate", parser.nextText());
                    } else if (name.equals("description")) {
                        entry.put("description", parser.nextText());
                    } else if (name.equals("thumbnail")) {
                        // The thumbnail is read from its url attribute rather than its text.
                        entry.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    entries.add(entry);
                    entry = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        return entries;
    }

    /**
     * Updates the channel's item with the same video id, or adds it; with removeOthers, deletes
     * the channel's items whose video id is not among the entries.
     */
    private void store(List<ContentValues> entries, long channelId, boolean removeOthers) {
        ContentResolver cr = getContentResolver();
        // Computed once, so every row written in this run gets the same last_update.
        String lastUpdate = DateUtils.getCurrentDateString();
        // args starts with the channel id and gains each video id in entry order, matching the
        // placeholders of the delete below.
        List<String> args = new ArrayList<>();
        args.add(Long.toString(channelId));
        for (ContentValues entry : entries) {
            String videoId = entry.getAsString("video_id");
            entry.put("channel_id", channelId);
            entry.put("last_update", lastUpdate);
            // A row already stored for this channel and video id is overwritten; only when the
            // update matches no row is a new one inserted.
            if (cr.update(FeedContract.Items.CONTENT_URI, entry, "channel_id=? AND video_id=?",
                    new String[]{args.get(0), videoId}) == 0) {
                cr.insert(FeedContract.Items.CONTENT_URI, entry);
            }
            args.add(videoId);
        }
        if (removeOthers) {
            String where = "channel_id=?";
            // With two entries the clause becomes channel_id=? AND video_id NOT IN (?,?) with args
            // channel id, first id, second id; with none it stays channel_id=?, so every item of
            // the channel is deleted.
            if (!entries.isEmpty()) {
                where += " AND video_id NOT IN ("
                        + TextUtils.join(",", Collections.nCopies(entries.size(), "?")) + ")";
            }
            cr.delete(FeedContract.Items.CONTENT_URI, where, args.toArray(new String[0]));
        }
    }
}
