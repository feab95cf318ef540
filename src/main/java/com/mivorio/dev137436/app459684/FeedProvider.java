/*
 * Maps four content URIs onto two SQLite tables: match codes 0 and 1 are channels, 2 and 3 are
 * items, and the odd codes name one row by its trailing id. Each operation derives the table,
 * WHERE clause and arguments from the URI through table, where and args. After a write it notifies
 * observers of the table's base URI, which every returned cursor watches.
 */
package com.mivorio.dev137436.app459684;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Serves FeedContract's channels and items from an SQLite database. */
public class FeedProvider extends SQLiteContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The codes are laid out so that table() splits the tables at 2 and isRow() picks single
        // rows by odd parity; a new URI must keep that pattern.
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", 0);
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", 1);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", 2);
        MATCHER.addURI(FeedContract.AUTHORITY, "items/#", 3);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Only creates the helper; feeds.db is opened or created on the first getReadableDatabase
        // or getWritableDatabase call.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, "
                        + "channel_id INTEGER, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        // UriMatcher returns NO_MATCH (-1) for an unknown URI, so any negative code is rejected
        // before a table is chosen.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match < 2 ? "channels" : "items";
    }

    private static boolean isRow(Uri uri) {
        // For NO_MATCH, -1 % 2 is -1 in Java, so an unknown URI counts as a directory here; each
        // caller also calls table(), which rejects it.
        return MATCHER.match(uri) % 2 == 1;
    }

    /** Narrows selection to the row whose id ends uri, if it names one. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // Example: items/7 with selection "title=?" becomes "_id=? AND (title=?)"; the parentheses
        // keep an OR in the caller's selection from bypassing the id test.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** selectionArgs, after the row id when uri names one. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The id goes first to match the leading _id=? from where(); items/7 with {"x"} gives
        // {"7", "x"}.
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private Uri base(Uri uri) {
        return table(uri).equals("channels")
                ? FeedContract.Channels.CONTENT_URI : FeedContract.Items.CONTENT_URI;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(base(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Items come newest first unless the caller orders them.
        if (sortOrder == null && table(uri).equals("items")) {
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // Watches the table's base URI, not the requested one, so a single-row cursor also reloads
        // on any change notified for its table.
        cursor.setNotificationUri(getContext().getContentResolver(), base(uri));
        return cursor;
    }

    /** A channel whose link is already stored is not added again: its row is returned. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("channels")) {
            // Checked first because the UNIQUE link column would make db.insert fail and return -1
            // instead of giving back the stored row; nothing changed, so no notification is sent.
            Cursor existing = db.query("channels", new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(base(uri), existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            // A failed insert yields null and notifies no one.
            return null;
        }
        notifyChange(uri);
        // Built on the table's base URI even when the caller passed a row URI.
        return ContentUris.withAppendedId(base(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values,
                where(uri, selection), args(uri, selectionArgs));
        // Observers hear only about writes that changed at least one row.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection),
                args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Example: channels/3 gives
        // vnd.android.cursor.item/vnd.com.mivorio.dev137436.app459684.feed.channels.
        return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + "vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
