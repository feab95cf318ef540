/*
 * Drives the Radio92200 screen under Robolectric, with real AudioService and AudioCacheService
 * instances bound in place of the system's. setUp registers playable media for three local station
 * urls and routes both services' binders to bindService. start runs the activity through its
 * lifecycle, then runServices delivers each started intent to its service. Tests click views and
 * menu items, call runServices after each step that sends an intent, and check service state, view
 * text and visibility, toasts, dialogs and preferences. The manager's static loaded playlist is
 * cleared before each test, so no playlist carries over between tests.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio92200 as Android starts it; the test stands in for the host that runs its services. */
@RunWith(RobolectricTestRunner.class)
public class Radio92200Test {
    /**
     * Local urls that setUp registers as playable media in ShadowMediaPlayer. Port 18001 is also
     * where one test serves a stats page.
     */
    static final String[] STATIONS = {"http://127.0.0.1:18001/", "http://127.0.0.1:18002/", "http://127.0.0.1:18003/"};
    Application app;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Radio92200> controller;
    Radio92200 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager keeps its loaded playlist in static state, which would otherwise survive
        // from the previous test.
        Radio92200_PlaylistManager.setLoadedPlaylist(null);
        for (String url : STATIONS) {
            // MediaInfo takes a duration of 3600000 ms (one hour) and a preparation delay of 0, so
            // playing a station needs no network.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding by component, or by this exact intent for the cache, returns the real instance's
        // binder. The activity therefore talks to the same objects the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen must unregister its receivers.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
    }

    /**
     * Hands each intent the app started to its service, as Android would, until none is left.
     * Robolectric lists bindService intents (no action, or START) among them: those only bind.
     */
    void runServices() {
        idle(0);
        // Idles the main looper after each intent, so intents posted while handling one are picked
        // up by the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            String name = i.getComponent().getClassName();
            if ((i.getAction() == null) || i.getAction().endsWith("audio.action.START")) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(i, 0, 1);
            } else if (name.equals(Radio92200_PlaylistManager.class.getName())) {
                // Each IntentService intent gets a fresh instance, and handleIntent runs
                // onHandleIntent on the test thread.
                Robolectric.buildIntentService(Radio92200_PlaylistManager.class, i).create().handleIntent();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, i).create().handleIntent();
            }
        }
    }

    static void idle(long ms) {
        // Runs main-looper tasks due within ms of simulated time; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Radio92200 start() {
        // setup drives the activity from create to resume. runServices then handles what the
        // screen started along the way.
        controller = Robolectric.buildActivity(Radio92200.class).setup();
        activity = controller.get();
        runServices();
        return activity;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    RecyclerView list() {
        return list(800);
    }

    RecyclerView list(int height) {
        // Measures and lays out the list at 480 px wide, so view holders exist only for the rows
        // that fit in the height. findViewHolderForAdapterPosition returns null for rows that do
        // not fit.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, height);
        return recycler;
    }

    String row(int position) {
        // Formats a row as "title - description", for example "Station Two - Live stream on port
        // 18002".
        View item = list().findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.item_title)).getText() + " - "
                + ((TextView) item.findViewById(R.id.item_description)).getText();
    }

    /** Also the README's launcher: prints what the screen shows. */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void startShowsTitleStationsAndControls() {
        start();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView recycler = list();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            System.out.println("Station " + (i + 1) + ": " + row(i));
        }
        System.out.println("Controls: play " + visible(R.id.play) + ", pause " + visible(R.id.pause)
                + ", stop " + visible(R.id.stop) + ", time " + text(R.id.time_current));
        assertEquals(app.getString(R.string.Radio92200_activity_title), activity.getTitle().toString());
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Station Two - Live stream on port 18002", row(1));
        assertTrue(visible(R.id.play) && visible(R.id.stop) && !visible(R.id.pause));

        // Scrolling to the last row and then tearing down must store 2 under listIndex. A new
        // screen must read it back and show row 2 as the first fully visible row.
        recycler.scrollToPosition(2);
        idle(0);
        controller.pause().stop().destroy();
        assertEquals(2, activity.getPreferences(0).getInt("listIndex", -1));
        start();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollow() {
        start();
        // The click sends the play request, and runServices hands it to AudioService. The pause
        // button then replaces play.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(STATIONS[1], audio.getCurrentItem().url);
        assertTrue(text(R.id.track_title).contains("Station Two"));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        // Three simulated seconds let the elapsed time move off 0:00.
        idle(3000);
        assertNotEquals("0:00", text(R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused() && visible(R.id.play));
        // After 600 ms in pause the time view must be hidden, and pressing play shows it again.
        idle(600);
        assertFalse(visible(R.id.time_current));
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying() && visible(R.id.time_current));

        // Stopping resets the time to 0:00 and takes the station name off the track title.
        activity.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(text(R.id.track_title).contains("Station Two"));

        // A station that cannot be opened leaves its message, not the stopped screen's.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATIONS[2]), new IOException("gone"));
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        runServices();
        assertTrue(audio.isStopped());
        assertEquals("Unable to play Station Three", text(R.id.track_title));
    }

    MenuItem menuItem(int id) {
        // Items are looked up on the toolbar's menu, where the refresh action view lives.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void optionsMenuSetsModesAndRefreshes() {
        start();
        // Modes are stored by enum name under REPEAT_MODE and PLAYLIST_MODE, in the preferences
        // file named after AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app459684.AudioActivity", 0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // the indicators step on from the modes in force
        List<String> modes = new ArrayList<>();
        // Starting from ALL_TRACKS and SHUFFLE chosen in the menu, three repeat-indicator clicks
        // give OFF, ONE_TRACK and ALL_TRACKS. Two shuffle clicks give SEQUENTIAL, then SHUFFLE.
        for (int id : new int[] {R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_shuffle}) {
            activity.findViewById(id).performClick();
            modes.add(prefs.getString(id == R.id.indicator_repeat ? "REPEAT_MODE" : "PLAYLIST_MODE", null));
        }
        assertEquals(List.of("OFF", "ONE_TRACK", "ALL_TRACKS", "SEQUENTIAL", "SHUFFLE"), modes);
        // With nothing playing, going to the current track only shows the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        shadowOf(activity).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());

        // Refresh expands its action view while the reload runs, and collapses it once runServices
        // finishes the reload. The reloaded list keeps the three stations and the SHUFFLE mode
        // chosen earlier.
        assertTrue(activity.onOptionsItemSelected(menuItem(R.id.refresh)));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheStationServersStats() throws Exception {
        // Serves /7.html on station one's port. The body's listener counts 4 and 3, bitrate 128
        // and title Song A are the values the assertions look for in the dialog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18001), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>4,1,9,32,3,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            // The dialog title is the station name and the current song, separated by two line
            // breaks.
            assertTrue(showTrackInfo(0).contains("Station One" + System.lineSeparator() + System.lineSeparator() + "Song A"));
            String stats = ((TextView) dialogView(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats.contains(app.getString(R.string.metadata_status_online)));
            assertTrue(stats.contains(app.getString(R.string.metadata_current_listeners, 4, 3)));
            assertTrue(stats.contains(app.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop(0);
        }
        // With the server stopped, station two shows only its name and the stats text is hidden.
        assertEquals("Station Two", showTrackInfo(1));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

        // Adds a fourth item whose tags come from ShadowMediaMetadataRetriever. The artist and
        // year appear in the dialog, while the album, which has no value, is hidden.
        AudioItem.Builder song = new AudioItem.Builder();
        song.url = "http://127.0.0.1:18001/song.mp3";
        song.title = "Song";
        playlist().items.add(song.build());
        // Metadata is keyed by url and header map, so this DataSource must match the one the app
        // builds for the item, with an empty map.
        DataSource source = DataSource.toDataSource(song.url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Song", showTrackInfo(3));
        assertEquals("Artist", ((TextView) dialogView(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) dialogView(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
    }

    View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Long-presses a row, picks "Track info" and waits for the info dialog; returns its title. */
    String showTrackInfo(int position) throws InterruptedException {
        // Builds the menu a long press would create; its first item must be Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, position);
        MenuItem info = menu.getItem(0);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it
        // on every show.
        activity.removeDialog(2);
        // The info is read in the background. Polling waits up to 100 × 50 ms = 5 s of real time
        // for the flag the screen sets once the dialog is shown.
        activity.showingTrackInfo = false;
        activity.onContextItemSelected(info);
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            Thread.sleep(50);
            idle(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void theAudioCacheIsJoinedAndSynced() throws InterruptedException {
        start();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        // Stopping the screen unbinds both connections. Restarting rebinds them and lets the cache
        // join the playing station.
        controller.pause().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().start();
        runServices();
        // Waits up to 100 × 20 ms for station one's cache item to reach STREAMING. Station two,
        // never played, must stay NONE.
        for (int i = 0; i < 100 && cache.getItem(STATIONS[0]).status != CacheItem.Status.STREAMING; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(STATIONS[0]).status);
        assertEquals(CacheItem.Status.NONE, cache.getItem(STATIONS[1]).status);
    }

    @Test
    public void stoppedBeforeTheServicesConnectTheScreenStillUnbinds() {
        // Stops before any service connection is delivered; both connections must still be
        // unbound.
        Robolectric.buildActivity(Radio92200.class).create().start().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void trackInfoRestoredBeforeThePlaylistLoadsReportsItsError() {
        start();
        // the track info read never ends
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AudioItem.Builder clip = new AudioItem.Builder();
        clip.url = "http://127.0.0.1:18001/clip.mp3";
        // Appends a fourth item, so position 3 is the clip.
        playlist().items.add(clip.build());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, 3);
        activity.onContextItemSelected(menu.getItem(0));
        // still loading its info when the screen is recreated, now as a packaged file
        playlist().getItem(3).url = "clip.mp3";
        controller.recreate();
        activity = controller.get();
        // Android restores the dialog, creating and preparing it again; Robolectric keeps no
        // managed dialogs across recreation, so the test shows it as Android would.
        activity.showDialog(3);
        idle(0);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        runServices();
        assertEquals("Station One", playlist().getItem(0).title);
    }

    Playlist playlist() {
        // The adapter's playlist, so the test's edits are what the screen uses.
        return ((AudioTrackAdapter) list().getAdapter()).playlist;
    }

    @Test
    public void setAsSoundRefusesOrHandsTheItemToSetRingtoneService() throws Exception {
        start();
        // A three-byte file that is later copied as the alarm sound.
        File clip = File.createTempFile("clip", ".wav");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = clip.getPath();
        builder.title = "Clip";
        playlist().items.add(builder.build());
        // The private pendingRequestArg holds the playlist position the permission result acts on.
        // 0 is station one, a live stream, and 3 is the clip; request code 2 gave the
        // notification-sound message and 3 the alarm-sound one.
        Field arg = Radio92200.class.getDeclaredField("pendingRequestArg");
        arg.setAccessible(true);
        String[] permission = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        arg.setInt(activity, 0);
        activity.onRequestPermissionsResult(2, permission, new int[]{0});
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With external storage removed, the request is refused with a toast and no service is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        arg.setInt(activity, 3);
        activity.onRequestPermissionsResult(3, permission, new int[]{0});
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        arg.setInt(activity, 3);
        activity.onRequestPermissionsResult(3, permission, new int[]{0});
        Intent intent = shadowOf(app).getNextStartedService();
        // 4 is RingtoneManager.TYPE_ALARM.
        assertEquals(4, intent.getIntExtra("com.mivorio.dev137436.app459684.SetRingtoneService.RINGTONE_TYPE", 0));
        List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // Keeps only the part after the last dot, so the action is recorded as
                // RINGTONE_SET.
                results.add(result.getAction().substring(result.getAction().lastIndexOf('.') + 1));
            }
        }, new IntentFilter("com.mivorio.dev137436.app459684.SetRingtoneService.RINGTONE_SET"));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        idle(0);
        assertEquals(List.of("RINGTONE_SET"), results);
        // The default alarm uri must open the copied three bytes.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(new byte[]{1, 2, 3}, copy.readAllBytes());
        }
    }

    String share(String title, String artist, String album, String year, String url) {
        // Overwrites item 0, makes it current, shares, and returns the EXTRA_TEXT of the activity
        // that was started.
        AudioItem item = playlist().getItem(0);
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.year = year;
        item.url = url;
        playlist().setCurrentIndex(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        return text.equals(app.getString(R.string.listening_to, "")) ? "" : text;
    }

    @Test
    public void nowPlayingTextJoinsTheItemsParts() {
        start();
        String url = STATIONS[0];
        // Traced cases: present, non-empty artist, album and year are joined in parentheses after
        // the title, then the url. An empty album counts as missing. With the url clip.mp3 nothing
        // is appended after the title, and with no title the text is only the url.
        assertEquals(app.getString(R.string.listening_to, "T (Ar, Al, 1999) " + url), share("T", "Ar", "Al", "1999", url));
        assertEquals(app.getString(R.string.listening_to, "T (Al, 1999) " + url), share("T", null, "Al", "1999", url));
        assertEquals(app.getString(R.string.listening_to, "T (Ar, 1999) " + url), share("T", "Ar", "", "1999", url));
        assertEquals(app.getString(R.string.listening_to, "T (1999) " + url), share("T", null, null, "1999", url));
        assertEquals(app.getString(R.string.listening_to, "T"), share("T", null, null, null, "clip.mp3"));
        assertEquals(app.getString(R.string.listening_to, url), share(null, "Ar", null, null, url));
    }

    @Test
    public void managerErrorsStopTheRefreshProgressOnlyForExpanding() {
        start();
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Intent error = new Intent("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.ERROR");
        // The same intent is reused, and putExtra replaces STATUS. ERROR_SAVING leaves the refresh
        // progress expanded; ERROR_EXPANDING collapses it.
        broadcasts.sendBroadcastSync(error.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.STATUS", "ERROR_SAVING"));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        broadcasts.sendBroadcastSync(error.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }
}
