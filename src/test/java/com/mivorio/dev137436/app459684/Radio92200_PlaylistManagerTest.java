/*
 * Exercises Radio92200_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions. Each case builds
 * an intent carrying the action and a file name and runs it through a fresh IntentService with
 * handle. A receiver registered in setUp collects the local broadcasts it sends. Results are
 * checked as short "name status" strings, together with the manager's static loaded playlist, its
 * stored LoadState and the playlist an AudioService holds. SAVE writes the playlist set with
 * setLoadedPlaylist, and LOAD puts what it reads back there.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class Radio92200_PlaylistManagerTest {
    /**
     * P prefixes actions and broadcasts, and X prefixes extra keys.
     */
    static final String P = "com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.";
    static final String X = "com.mivorio.dev137436.app459684.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum file age.
     */
    static final long DAY = 86400000L;
    final List<Intent> received = new ArrayList<>();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Radio92200_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    static Intent intent(String action, String fileName) {
        return new Intent(P + "action." + action, null, RuntimeEnvironment.getApplication(), Radio92200_PlaylistManager.class)
                .putExtra(X + "FILENAME", fileName);
    }

    /** Hands the intent to a new manager's onHandleIntent and returns the broadcasts it sent. */
    List<String> handle(Intent intent) {
        received.clear();
        Robolectric.buildIntentService(Radio92200_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(X + "STATUS");
            // P.length() + 10 skips "broadcast.". For example, a PLAYLIST_NOT_LOADED broadcast
            // with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
            names.add(i.getAction().substring(P.length() + 10) + (status == null ? "" : " " + status));
        }
        return names;
    }

    static Playlist playlist(long timestamp) {
        // Two items of different types, an artist, non-default modes and current index 1, so that
        // a save and load round trip can show each field survives.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("radio", "Radio");
        e.expand(new String[]{"http://localhost/1", "http://localhost/2"}, new String[]{"One", "Two"},
                new String[]{"First", "Second"}, new String[]{"LIVE_STREAM", "FILE"});
        e.timestamp = timestamp;
        Playlist p = e.build();
        p.items.get(1).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        return p;
    }

    void save(Playlist p) {
        Radio92200_PlaylistManager.setLoadedPlaylist(p);
        // A successful SAVE sends PLAYLIST_SAVED and nothing else.
        assertEquals(List.of("PLAYLIST_SAVED"), handle(intent("SAVE", "p.json")));
    }

    List<String> load(long maxAge) {
        // A maximum age of 0 loaded a file whose timestamp was 1000, so 0 applies no age limit.
        return handle(intent("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandBuildsTheStationsAndSavesThem() throws Exception {
        assertTrue(Playlist.isExpandable(app));
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.id = "radio";
        Radio92200_PlaylistManager.setLoadedPlaylist(base.build());
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds the old playlist first; assertSame later shows the service was handed
        // the expanded one.
        service.setPlaylist(Radio92200_PlaylistManager.getLoadedPlaylist());
        Intent expand = intent("EXPAND", "stations.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Radio92200_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio92200_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio92200_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio92200_track_types);
        // Expanding saves afterwards, in that order. The file holds three items under "items" in
        // the app's files directory.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals("radio", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = Radio92200_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, p.size());
        assertSame(p, service.getPlaylist());
        assertEquals("Station One", p.getItem(0).title);
        assertTrue(p.getItem(2).type.isLiveStream());
        assertEquals(LoadState.SAVED, Radio92200_PlaylistManager.readStatus(app));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "stations.json").toPath()), "UTF-8"));
        assertEquals(3, json.getJSONArray("items").length());
    }

    @Test
    public void loadReadsBackWhatWasSavedAndARunningServiceTakesIt() {
        Playlist saved = playlist(1000L);
        save(saved);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(saved);
        Radio92200_PlaylistManager.setLoadedPlaylist(null);

        // The load broadcast carries the file name back, and the service is handed the loaded
        // playlist.
        assertEquals(List.of("PLAYLIST_LOADED"), load(0));
        assertEquals("p.json", received.get(0).getStringExtra(X + "FILENAME"));
        Playlist p = Radio92200_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, p.items);
        assertEquals("radio", p.id);
        assertEquals("Radio", p.name);
        assertEquals(1000L, p.timestamp);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(1, p.getCurrentIndex());
        assertSame(p, service.getPlaylist());
        assertEquals(LoadState.FRESH, Radio92200_PlaylistManager.readStatus(app));
        assertFalse(Radio92200_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadChecksTheAgeOfTheFile() {
        // With no file the result is NOT_FOUND. A file two days old is STALE, and so is one with a
        // timestamp an hour in the future; an hour-old file loads under the one-day limit.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), load(DAY));
        save(playlist(System.currentTimeMillis() - 2 * DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), load(DAY));
        assertEquals(LoadState.STALE, Radio92200_PlaylistManager.readStatus(app));
        save(playlist(System.currentTimeMillis() + 3600000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), load(DAY));
        save(playlist(System.currentTimeMillis() - 3600000L));
        assertEquals(List.of("PLAYLIST_LOADED"), load(DAY));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Radio92200_PlaylistManager.setLoadedPlaylist(playlist(0L));
        IntentServiceController<Radio92200_PlaylistManager> manager =
                Robolectric.buildIntentService(Radio92200_PlaylistManager.class).create();
        // CANCEL goes through onStartCommand, and EXPAND is then run directly with onHandleIntent.
        // The expansion must report only CANCELLED_EXPANDING, and clearing received first keeps
        // the CANCEL step's broadcasts out of the count.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        received.clear();
        manager.get().onHandleIntent(intent("EXPAND", null)
                .putExtra(X + "FILES_RES_ID", R.array.Radio92200_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio92200_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio92200_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio92200_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(LoadState.CANCELLED_EXPANDING, Radio92200_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWithoutANameAndExpandWithoutAPlaylistFail() {
        Radio92200_PlaylistManager.setLoadedPlaylist(playlist(0L));
        // SAVE without a file name fails with ERROR_SAVING, and EXPAND without a loaded playlist
        // fails with ERROR_EXPANDING. Neither failure leaves the saving or expanding state set.
        assertEquals(List.of("ERROR ERROR_SAVING"), handle(intent("SAVE", null)));
        Radio92200_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(intent("EXPAND", "p.json")));
        assertFalse(Radio92200_PlaylistManager.isSavingOrExpanding(app));
    }
}
