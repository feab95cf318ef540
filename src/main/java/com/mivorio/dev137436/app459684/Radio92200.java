package com.mivorio.dev137436.app459684;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Radio92200 extends MivorioActivity implements View.OnClickListener,
		AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
	/**
	 * File name handed to the playlist manager for both loading and saving; expandPlaylist and the
	 * download-and-play menu action use the same string as a literal.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio92200_playlist.json";

	/**
	 * Per-screen cache file. When the cache service connects, it is merged in by AudioCacheLoader
	 * unless it is already current or the service's preferences flag it as not found.
	 */
	private static final String CACHE_FILE_NAME = "Radio92200_cache.dat";

	/**
	 * Lowercased by getEventName into the event name.
	 */
	private static final String RADIO_MODULE = "Radio";

	private static boolean enabled = true;

	/**
	 * Set only from onToolbarSwatchReady when a real bar color arrives, and painted onto the
	 * controls background there.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed when the app
	 * name is built for fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Carries a ringtone request across the permission dialog or the write-settings screen. The
	 * type is the menu group (1 to 3), the arg the playlist index, and -1 in either means nothing
	 * is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestArg = -1;

  /**
   * Overwritten from PodcastPreferences on each onStart, so this initial value holds only until
   * the first start.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it.
	 */
	private static MivorioActivity.ParentNavigationHelper helper = new MivorioActivity.ParentNavigationHelper();

	/**
	 * The list this screen shows. After the service connects it may become the very object the
	 * service holds, so index and state changes then show on both sides.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found, so it
	 * survives in the instance state and can be compared with the no_track string.
	 */
	private String statusText;

	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColor, which onCreate calls, before the controls are tinted with it.
	 */
	private int themeColorBase = -536870913;
	private int themeColor = -536870913;

	private AudioService audioService;
	/**
	 * serviceBound is true once connected; serviceBinding is set when a bind is requested and
	 * cleared only in onStop, so a bind still in flight is also unbound there.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Takes the return value of bindService in onStart and is set again when the connection
	 * arrives.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * These flags decide which context menu entries are added and whether the matching selections
	 * act at all.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;
	/**
	 * Flipped on every blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the thread that constructs the activity, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Adopts the bound service's playlist or hands ours over, then runs any auto-play that was
	 * waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder holds the service by a reference whose get() may return null, which the
			// checks below allow for.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service that is already paused on this playlist gets the blinking time at once,
			// since no STATE_CHANGED broadcast will come for it.
			if ((audioService != null) && isPlaylistPlayingHere()) {
				AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					startTimeBlink();
				}
			}

			// If the service has no playlist, ours is handed over without auto-start. If both
			// describe the same list, the service's object replaces ours and the adapter is
			// pointed at it, so both share one current index and player state. A different,
			// non-empty service playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playMode = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playMode = 3;
					audioService.setAutoStart(false);

					AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit AutoPlayTrack index wins over the generic pending flag; both are
				// reset here so refreshPlaylistAdapter will not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; audioService keeps its last reference, and
			// serviceBinding stays true from onStart, so onStop still unbinds.
			serviceBound = false;
		}
	};
	/**
	 * Switches the cache service to "audio_cache.dat", queues a merge of this screen's cache file
	 * and then starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// If the service has no map loaded, the shared file is selected. If another file is
			// current, its map is stored with putCache and saved before the switch; if no file is
			// current, the selection is made with the true flag.
			int nameLength = "audio_cache.dat".length();
      boolean notFound = false;
			if (nameLength > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat"
							.equals(audioCacheService.currentFileName)) {
						if ((audioCacheService.currentFileName == null)
								|| (audioCacheService.currentFileName.length() <= 0)) {
							audioCacheService.selectFile("audio_cache.dat", true);
						} else {
							AudioCacheService.putCache(
									audioCacheService.currentFileName,
									audioCacheService.cacheMap);
							audioCacheService
									.saveCache(audioCacheService.currentFileName);
							audioCacheService.selectFile("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.selectFile("audio_cache.dat", false);
				}
			}

			// The "notfound_" flag lives in the cache service's own preferences, so a file once
			// reported missing is not sent to the loader again.
			if (CACHE_FILE_NAME.length() > 0) {
        if (CACHE_FILE_NAME.length() > 0) {
          SharedPreferences preferences = audioCacheService
              .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
          if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + CACHE_FILE_NAME, false);
          }
        }
        // MERGE_AND_DELETE asks the loader to fold this screen's file into the current one.
        if (!notFound && !CACHE_FILE_NAME.equals(audioCacheService.currentFileName)) {
          Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
          intent.putExtra("com.mivorio.dev137436.app459684.extra.FILENAME", CACHE_FILE_NAME);
          intent.putExtra("com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE", true);
          audioCacheService.startService(intent);
        }
			}
			// Runs after the file selection above so the sync reads the selected cache; onStop
			// cancels it.
			syncTask = new CacheSyncTask();
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// cacheListener is dropped with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Each run toggles the time view's visibility. startTimeBlink schedules it through the
	 * controller's handler, and stopTimeBlink removes it and forces the view visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates seek bar and elapsed time from the service and reposts itself every 1000 ms only
	 * while the service is playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then reads "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatDuration(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.formatDuration(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * A non-null receiver means it is registered; onStart creates and registers each one and
	 * onStop unregisters and clears it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask syncTask;

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the menu; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; both of its close paths clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info lookup and its item. pendingItem is saved in the instance state, so
	 * onCreate can tell a lookup was under way.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * A live stream whose URL equals this value gets empty stream info instead of a network
	 * lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Restored from the instance state or computed by Playlist.isExpandable; it selects manager
	 * loading over the inline build and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private AudioCacheListener cacheListener;
	/**
	 * Index taken from the launching intent; -1 means no auto-play request.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Builds the share line "title (artist, album, year)" and includes only the parts that are
	 * present. For example, title "Jazz" with no artist, album "Live" and year "1999" gives "Jazz
	 * (Live, 1999)", and a title with no other parts stands alone. A shareable URL is appended
	 * after a space; with no title the URL alone is used. Even an empty text is wrapped in
	 * listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (haveAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
							if (haveYear) {
								nowPlayingText = nowPlayingText + ", " + year;
							}
						} else if (haveYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else {
						if (haveAlbum) {
							nowPlayingText = nowPlayingText + album;
							if (haveYear) {
								nowPlayingText = nowPlayingText + ", " + year;
							}
						} else {
							if (haveYear) {
								nowPlayingText = nowPlayingText + year;
							}
						}
					}

					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}

				// The URL is added only when hasShareableUrl accepts it, and the joining space
				// only when text already precedes it.
				if (item.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + item.url;
				}
			} else {
				// An item without a title falls back to its URL; if that is empty too, the text
				// stays empty.
				String nowPlaying = item.url;
				if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Takes a menu group (1 to 3) and a row index. It stores both as pending before anything else,
	 * because the permission result callbacks read the index back from the fields. Without storage
	 * permission it shows a rationale dialog or requests directly, with the type as request code,
	 * and returns with the request still pending. With permission it sets the sound and clears the
	 * pending state.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestArg = index;
		int permCheck = android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat
					.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog comes only when the platform says one is due; otherwise the
			// system prompt is shown directly.
			if (shouldShow) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One listener serves both buttons, so the button is told apart
								// by `which`.
								switch (which) {
									// The request code is the stored type, so
									// onRequestPermissionsResult can map it back to a sound type.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio92200.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingRequestArg = -1;

										break;
									default:
										pendingRequestType = -1;
										pendingRequestArg = -1;

										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestArg = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// Menu groups map to sound-type codes: 1 to 1, 2 to 2 and 3 to 4. Any other type does
		// nothing.
		switch (type) {
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
		}
		pendingRequestType = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file. onCreate passes 86400000 ms, which
	 * is one day, or 0 while a track info dialog is showing or pending. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
	 * resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.action.LOAD",
				null, this, Radio92200_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Runs from the stream-info callback and from onPrepareDialog, so the UI work is posted to the
	 * handler. It closes progress dialog 3, fills the track info fields for a stream (no artist,
	 * album or year) and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		// Pending state is cleared at once, before the posted work runs, so a cancel of dialog 3
		// in between finds no task to cancel.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutCastText = "";
					// StreamInfo.empty() is compared by identity; it is the value onPrepareDialog
					// passes when the URL matched lastBadHtml, and it yields only the item title.
					if ((info != null) && (info != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						// With a song title the two are joined by a blank line: station "Radio"
						// and song "Tune" give "Radio", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String online = info.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						shoutCastText = online
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutCastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the local and the service playlist (which may be one object), then
	 * stores its name under PLAYLIST_MODE with a synchronous commit. The toast is shown only for
	 * non-empty text; the options menu passes null.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		if (playlist != null) {
			// Without a playlist the mode is still stored, so the next expandPlaylist, which reads
			// getPlaylistShuffleMode, may fall back to the service or to SEQUENTIAL.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// Shuffle and repeat live in this shared preferences file, apart from the activity's own
		// preferences that hold the list position.
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the local playlist as a field,
	 * then is stored under REPEAT_MODE; toast rules match setPlaylistMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * One click listener serves both buttons; the cancel listener covers back and outside taps,
	 * which reach neither button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
	 * local playlist is the one loaded in the service.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingHere = false;
		if (playing) {
			playingHere = isPlaylistPlayingHere();
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingHere) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingHere) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null address as well as for a match, so a live stream without a URL also
	 * skips the stream-info lookup. For example, with lastBadHtml equal to a stream's URL, that
	 * stream's info comes up without any network task.
	 */
	private boolean isDifferentFromLastBad(String htmlAddress) {
		if ((htmlAddress != null) && (!htmlAddress.equals(lastBadHtml))) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the request and asks the user to allow system-settings writes. OK opens the platform
	 * screen for this package with request code 50, and onActivityResult checks canWriteSettings
	 * again before it resumes setRingtoneWithPermission with the stored values. Cancel or dismiss
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingRequestArg = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.mivorio.dev137436.app459684"));
								// onActivityResult matches this request code and reads the pending
								// fields set above.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestArg = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestArg = -1;
					}
				}
		);
	}

	/**
	 * A single Toast is reused, so quick messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the tint: the contrast color of the toolbar theme's primary color. Any other
	 * value is used as is. themeColor is then the theme primary adjusted toward that tint. Play,
	 * pause and stop are tinted, and title and time text colored, with themeColorBase.
	 */
	private void applyToolbarColor(int baseColor) {
		// If the theme attribute does not resolve, themeColorBase keeps its previous value and
		// that is what gets applied.
		if (baseColor == -1) {
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(this, res);

				baseColor = ThemeUtils.getContrastColor(primaryColor);
				themeColorBase = baseColor;
			}
		} else {
			themeColorBase = baseColor;
		}

		themeColor = themeColorBase;

		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			int originalColor = ThemeUtils.getPrimaryColor(this, res);
			themeColor = ThemeUtils.adjustColor(originalColor, themeColorBase);
		}

		// Views are looked up each time rather than cached, so this also works before the lazy
		// fields are filled.
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColorBase);
		}
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColorBase);
		}
		ImageView stopImage = findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * type is a sound-type code (1, 2 or 4), not a menu group code. External storage must be
	 * mounted, the index valid and the item not a live stream. A ringtone (type 1) also needs a
	 * voice-capable device.
	 */
	private void setAsSound(final int index, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams are rejected first, before the voice-capability check, so a
					// stream gets the live-stream message on any device.
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type; its result comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app459684.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app459684.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app459684.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// The sound type reaches getSoundTypeName here too, so an unmapped type would throw
			// even on this error path.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves the local playlist to the index and, if the adapter's playlist has that item and the
	 * service is known, hands the playlist over and starts the play action with TRACK_INDEX.
	 * Without a service reference nothing happens; auto-play then waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;
		// The item is read through the adapter's playlist, which refreshPlaylistAdapter and the
		// service connection keep pointing at the shown list.
		if ((adapter != null) && (adapter.playlist != null)) {
			item = adapter.playlist.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playMode = 3;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app459684.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view makes the next updatePlaybackUi fetch the
				// now-playing text from the service.
				trackTitleView = null;
				// After a disconnect the service is bound again with the play intent; otherwise
				// the UI is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The text is stored before the view lookup, so it is kept even when the controls have not
	 * been inflated.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps sound-type codes 1, 2 and 4 to their names. Code 3 and anything else throw, so menu
	 * group 3 must be mapped to 4 before calling.
	 */
	private String getSoundTypeName(int type) {
		int typeRes;
		switch (type) {
			case 1:
				typeRes = R.string.ringtone;
				break;
			case 2:
				typeRes = R.string.notification_sound;
				break;
			case 4:
				typeRes = R.string.alarm_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeRes);
	}

	/**
	 * Returns "radio_event" built from RADIO_MODULE.
	 */
	private static String getEventName() {
		return RADIO_MODULE.toLowerCase() + "_event";
	}

	/**
	 * Publishes a skeleton playlist (source path, automatic expand mode, current shuffle mode,
	 * repeat off, class name as id) through the manager's static slot before the service starts,
	 * then sends the four resource array ids. The manager expands, saves because
	 * SAVE_AFTER_EXPANDING is set, and broadcasts PLAYLIST_EXPANDED, which stops the refresh
	 * progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio92200_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.sourcePath = "Radio92200/radio_playlist_459684_137436_92200";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The skeleton must be in place before startService, because the manager takes the
		// playlist from this static slot.
		Radio92200_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92200_track_files);
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92200_track_titles);
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92200_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92200_track_types);

		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", "Radio92200_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call, with this activity as both listeners, and later just
	 * swaps its playlist. It then scrolls to the saved listIndex (0 if none) and may start
	 * auto-play once the service is known.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
		} else {
			AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaylistState in onPause and before a refresh.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play runs only if the service is stopped, or paused on a different playlist, so it
		// does not interrupt playback already running on this list. Without a service both
		// requests are kept for onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				// autoPlayTrack is cleared even when playback was not started, so a later refresh
				// does not retry it.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (!sameAsService))) {
					playTrack(0);
				}
			} else {
				// With no auto-play request the method returns before clearing autoPlayPending,
				// which is already false here.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The same file holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app459684.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle mode comes from the local playlist, then the service, then SEQUENTIAL when neither
	 * is available.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffle;
		if (playlist != null) {
			shuffle = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffle = audioService.getShuffleMode();
		} else {
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Called from onPause and before a refresh. RecyclerView.NO_POSITION from the layout manager,
	 * meaning no fully visible row, is stored as 0.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Player state and current track are written only when a playlist exists;
					// listIndex is written either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False if either side is missing; otherwise Playlist.isSameAs decides whether the service's
	 * list is this screen's list.
	 */
	private boolean isPlaylistPlayingHere() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise the pending tick is removed
	 * and the view forced visible, so it never stays hidden.
	 */
	private void stopTimeBlink() {
		if ((blinkController != null) && (timeCurrentView != null)) {
			blinkController.handler.removeCallbacks(blinkController.blinkRunnable);
			blinkController.blinking = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The blinking flag keeps repeated calls from scheduling a second chain of ticks.
	 */
	private void startTimeBlink() {
		if (blinkController != null) {
			if (!blinkController.blinking) {
				blinkController.handler.postDelayed(blinkController.blinkRunnable,
						blinkController.intervalMillis);
				blinkController.blinking = true;
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * service's current track and player state when the playlists differ.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				Playlist current = playlist;
				boolean isSame = true;
				// isSame stays true when both references are one object or all ten compared fields
				// are equal; a missing local playlist counts as different.
				if (current != servicePlaylist) {
					if (current != null) {
						if ((!ObjectUtils.equal(servicePlaylist.name, current.name))
								|| (!ObjectUtils.equal(servicePlaylist.id, current.id))
								|| (!ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode))
								|| (!ObjectUtils.equal(servicePlaylist.folder, current.folder))
								|| (!ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode))
								|| (!ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp))
								|| (!ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode))
								|| (!ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated))
								|| (!ObjectUtils.equal(servicePlaylist.items, current.items))
								|| (!ObjectUtils.equal(servicePlaylist.sourcePath, current.sourcePath))) {
							isSame = false;
						}
					} else {
						isSame = false;
					}
				}
				// For a different list the service's playlist must still be the same playlist as
				// the new one by isSameAs; otherwise the method returns and the service keeps its
				// own list.
				if (!isSame) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept if it still points at the service's
					// current item. Otherwise the new playlist is searched for that item, first by
					// equals and then by URL ignoring case, so an item whose URL differs only in
					// letter case still matches.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1)
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem matchItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (matchItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (matchItem.equals(newPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}
							if (trackIndex == -1) {
								String url = matchItem.url;
								if ((newPlaylist.items != null) && (url != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// A search that found nothing leaves -1, which isValidIndex rejects, so the
					// new playlist keeps its own index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied whenever the service had a playlist, even
				// when the lists were equal.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service had no playlist or the two matched, so the new list
			// replaces the service's.
			audioService.setPlaylist(newPlaylist);
			audioService.playMode = 3;
		}
	}

	/**
	 * Before API 23 no runtime grant exists, so writing settings is reported as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as voice-capable.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view as the progress display. Before the menu exists only
	 * the request is remembered, and onCreateOptionsMenu calls this again.
	 */
	private void startRefreshProgress() {
		boolean setWhenReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			setWhenReady = true;
		}
		progressWhenReady = setWhenReady;
	}

	/**
	 * Collapses the action view if the item exists and always drops the remembered request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. The title is pulled from the service only
	 * while the title view is not cached, which happens after playTrack or onStop cleared it.
	 * Elapsed time falls back to "0:00", and progressRunnable is posted once to start its
	 * self-repeating updates while playing.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && (isPlaylistPlayingHere())) {
			if (audioService.hasCurrentTrack()) {
				// With the view cached, the title is left to the NOW_PLAYING_TEXT_CHANGED
				// broadcast.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.formatDuration(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				// The first tick is posted on the time view, so no updates start until that view
				// has been found.
				if ((audioService.isPlaying()) && (timeCurrentView != null)) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then asks the manager
	 * service to write it to PLAYLIST_FILE_NAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.action.SAVE",
				null, this, Radio92200_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		// The slot is filled before startService for the same reason as in expandPlaylist.
		Radio92200_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					// The info entry is added only when the item exists; without it the header
					// falls back to a generic title.
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a voice-capable device; setAsSound repeats that
				// check.
				if ((ringtoneAllowed) && (isVoiceCapable())) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundAllowed) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92200_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static helper with the "material" key.
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestArg != -1)) {
					setRingtoneWithPermission(pendingRequestType, pendingRequestArg);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playMode = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
			}
			intent.putExtra("com.mivorio.dev137436.app459684.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYER_TYPE", 3);

			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			if (isPlaylistPlayingHere()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlayingHere()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
			// it off.
			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
			// current mode counts as OFF, so a tap selects ONE_TRACK.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem clickedItem = null;
		boolean handled = true;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Groups 1 to 3 need the write-settings grant first; setRingtoneWithPermission
					// then handles storage permission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							String nowPlaying = getNowPlayingText(clickedItem);
							// Share text comes from getNowPlayingText; if empty, the app name is
							// used instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, this.accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 6 stores the item and opens progress dialog 3; onPrepareDialog starts the
			// lookup from pendingItem.
			case 6:
				if (playlist != null) {
					clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						clickedItem.type.isLiveStream();
						pendingItem = clickedItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads the item and then plays it. Only items that are downloadable and
			// not live streams qualify.
			case 11:
				if (playlist != null) {
					clickedItem = playlist.getItem(position);
					if ((clickedItem != null) && (clickedItem.isDownloadable()) &&
							(!clickedItem.type.isLiveStream())) {
						// Each play PendingIntent gets a fresh request code, so with flags 0 an
						// earlier one with different extras is not handed back.
						int pendingIntentId = RequestCodeGenerator.next();

						String title = clickedItem.title;

						Intent startIntent = new Intent(
								"com.mivorio.dev137436.app459684.audio.action.PLAY",
								null, this, AudioService.class);

						startIntent.putExtra("com.mivorio.dev137436.app459684.extra.TRACK_INDEX", position);
						startIntent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							startIntent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYLIST_ID",
									playlist.id);
						}

						startIntent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYLIST_MANAGER_PREFIX",
								Radio92200_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							startIntent.putExtra("com.mivorio.dev137436.app459684.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent to the manager's load
						// action for this playlist file, with its own request code.
						Intent loadIntent = Radio92200_PlaylistManager.createLoadIntent(this, "Radio92200_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodeGenerator.next(),
								loadIntent,
								0);
						startIntent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent startPendingIntent = PendingIntent.getService(this,
								pendingIntentId,
								startIntent,
								0);
						if (startPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY and the play PendingIntent reaches the service
							// by startService.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(clickedItem.url, false,
										true, startPendingIntent);
							} else {
								Intent serviceintent = new Intent(
										"com.mivorio.dev137436.app459684.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.FROM_URI", clickedItem.url);
								serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.AUTOPLAY", true);

								serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.AUTOPLAY_INTENT", startPendingIntent);

								startService(serviceintent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 only downloads: same eligibility as group 11, but with no play intent and
			// AUTOPLAY false.
			case 12:
				if (playlist != null) {
					clickedItem = playlist.getItem(position);
					if ((clickedItem != null) &&
							(clickedItem.isDownloadable()) &&
							(!clickedItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(clickedItem.url);
						} else {
							Intent serviceintent = new Intent(
									"com.mivorio.dev137436.app459684.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.FROM_URI", clickedItem.url);
							serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.AUTOPLAY", false);

							startService(serviceintent);
						}
					}
				}
				break;
			// Group 13 needs the bound cache service to read the item's status; only QUEUED or
			// DOWNLOADING items get a CANCEL sent to FileDownloader with a timestamp and the
			// current cache file name.
			case 13:
				if ((playlist != null) &&
						(audioCacheService != null)) {
					clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						String url = clickedItem.url;
						if ((audioCacheService.cacheMap != null) && (url != null) && (url.length() > 0)) {
							CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
							if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
								Intent cancelIntent = new Intent(
										"com.mivorio.dev137436.app459684.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.mivorio.dev137436.app459684.extra.FROM_URI", url);
								cancelIntent.putExtra("com.mivorio.dev137436.app459684.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.mivorio.dev137436.app459684.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 act only when the service plays this list and the row is its
			// current track; any other row is ignored.
			case 16:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playMode = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playMode = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Group 18 resets saved progress. On the service's current row it also resets the
			// player, and the progress reset needs the bound cache service. The rows are redrawn
			// only if something was cleared.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean cleared = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playMode = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItem(position).url, 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItem(position).url, 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, directly if the cache service is bound and through
			// a DELETE intent otherwise.
			case 19:
				if (playlist != null) {
					clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(clickedItem.url);
						} else {
							Intent serviceintent = new Intent(
									"com.mivorio.dev137436.app459684.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							serviceintent.putExtra("com.mivorio.dev137436.app459684.extra.FROM_URI", clickedItem.url);

							startService(serviceintent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Radio92200_activity_title);

		// The controls stub is replaced by the radio_controls layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play, pause and stop are wired to onClick; previous, next and the indicators are not
		// looked up here.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		this.recyclerView = findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean trackInfoPending = false;

		// pendingItem surviving in the state means a lookup was running, which forces a fresh load
		// below and lets dialog 3 restart it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already busy, an expandable playlist is loaded through it;
		// otherwise the playlist is built here from the four resource arrays.
		if (!Radio92200_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day in milliseconds; 0 is passed while a track info dialog is showing or
				// pending.
				long maxAgeMillis = 86400000L;
				if ((showingTrackInfo) || (trackInfoPending)) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The arrays must be non-null and equal in length. Item i takes files[i],
				// titles[i], descs[i] and types[i], so three-entry arrays give three items. On any
				// mismatch items stays null and the playlist is built empty.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.sourcePath = "Radio92200/radio_playlist_459684_137436_92200";
				expander.status = Playlist.PlaylistExpander.ExpandStatus.RUNNING;

				Resources res = getResources();
				String[] files = res
						.getStringArray(R.array.Radio92200_track_files);
				String[] titles = res
						.getStringArray(R.array.Radio92200_track_titles);
				String[] descs = res
						.getStringArray(R.array.Radio92200_track_descriptions);
				String[] types = res
						.getStringArray(R.array.Radio92200_track_types);
				expander.items = null;
				expander.status = Playlist.PlaylistExpander.ExpandStatus.RUNNING;
				boolean cancelled = false;
				if ((files != null) && (titles != null) && (descs != null)
						&& (types != null)
						&& (files.length == titles.length)
						&& (files.length == descs.length)
						&& (files.length == types.length)) {
					expander.items = new ArrayList<>(files.length);
					int count = files.length;
					for (int i = 0; i < count; i++) {
						if (expander.status == Playlist.PlaylistExpander.ExpandStatus.CANCELLED) {
							cancelled = true;
							break;
						}
						String url = files[i];

						// Enum.valueOf throws IllegalArgumentException if a types entry is not a
						// constant name of AudioItem.Type.
						AudioItem.Type type = AudioItem.Type
										.valueOf(types[i]);

						AudioItem.Builder builder = new AudioItem.Builder();

						builder.url = url;
						builder.title = titles[i];
						builder.description = descs[i];
						builder.type = type;
						AudioItem item = builder.build();

						expander.items.add(item);
					}
				}
				// The timestamp and DONE status are set only when the loop was not cancelled,
				// which the status check above decides.
				if (!cancelled) {
					expander.timestamp = System.currentTimeMillis();
					expander.status = Playlist.PlaylistExpander.ExpandStatus.DONE;
				}

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. The flags
			// are recomputed only on a fresh start, because otherwise they were restored from the
			// saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// An expansion in progress shows the refresh progress again after recreation.
			if (Radio92200_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// The tint is derived from the theme until onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater
						.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info,
						null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Radio92200.this.showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Radio92200.this.showingTrackInfo = false;
									}
								});

				return builder.create();
			case 3:
				ProgressDialog progressDialog =
						new ProgressDialog(this);

				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// The dialog is removed only when a task exists; with no task the
								// cancel only dismisses it.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									Radio92200.this.removeDialog(3);
								}
							}
						});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.radio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, skipped when it equals
				// no_track, plus the current item's shareable URL; without a current track it uses
				// the local current item, and finally the app name.
				String nowPlaying = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUrl())) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.url;
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem playlistItem = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(playlistItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppInfo.getAppName(this, this.accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService == null) {
					return true;
				}
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));

				handled = true;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) &&
					(trackInfoView != null)) {
				// An empty or missing title shows the track_has_no_title text.
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle == null) ||
							(trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) :
							trackInfoTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; a scrollTo before layout
						// would be lost. It is restored only when a description is shown.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio92200.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get stream info unless the URL equals lastBadHtml, in which case
				// the dialog gets empty info at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.url)) {
						pendingItem = item;
						StreamInfoTask dialogTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoLoaded(StreamInfo result) {
								showTrackInfo(item, result);
							}
						});
						pendingTask = dialogTask;
						dialogTask.execute(item.url);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					// Both metadata tasks report through this listener, which closes dialog 3,
					// stores artist, album and year, and shows dialog 2.
					TrackInfoTask.MetadataListener metadataListener = new TrackInfoTask.MetadataListener() {
						@Override
						public void onMetadataLoaded(String artist, String album, String year) {
							removeDialog(3);
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset items are opened from the playlist folder joined with the item URL:
					// folder "tracks" and URL "a.mp3" give "tracks/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask dialogTask = new AssetMetadataTask(metadataListener);
						pendingTask = dialogTask;
						try {
							// A restored dialog may come before the playlist has loaded.
							String folder = (playlist != null) ? playlist.folder : null;

							String assetFileName = item.url;
							if ((folder != null) && (!"".equals(folder))) {
								assetFileName = folder + "/" + assetFileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									assetFileName);

							dialogTask.execute(fd);
						} catch (IOException ioe) {
							// On failure the pending state is cleared and the dialog closed with a
							// toast; the close is posted because this runs inside onPrepareDialog.
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio92200.this.removeDialog(3);
										Toast.makeText(Radio92200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						UrlMetadataTask loader = new UrlMetadataTask(
								metadataListener);
						pendingTask = loader;
						loader.execute(item.url);
					}
				}
			} else if (handler != null) {
				// With no item to look up, dialog 3 is closed with an error toast.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Radio92200.this.removeDialog(3);
						Toast.makeText(Radio92200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu types from setRingtoneWithPermission. The pending fields
	 * are cleared on every path, including the one passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was interrupted, and it counts as a
		// denial.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			LoadState readStatus = Radio92200_PlaylistManager.readStatus(this);
			if (readStatus == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == LoadState.SAVED) {

				long maxAgeMilliSecs = 86400000L;
				loadPlaylist(maxAgeMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Both flags guard the bind, so repeated onStart calls do not bind twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlaybackMode(this);

		// START binds and creates the service if needed; the connection callback then syncs the
		// playlist.
		if ((!serviceBound) && (!serviceBinding)) {
			this.serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev137436.app459684.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app459684.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The flag takes bindService's result, so a failed bind is tried again on the next start.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when absent, so a start without a matching stop does not
		// register them twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app459684.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev137436.app459684.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app459684.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app459684.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app459684.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager
						.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app459684.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev137436.app459684.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager
						.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// audioService is not cleared in onStop, so after a restart this runs against the previous
		// reference until onServiceConnected replaces it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable) &&
				(!Radio92200_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// A bind still pending, or one whose service disconnected, is released too.
		if ((serviceBound) || (serviceBinding)) {
			// Unbinding clears both flags, so the next onStart binds afresh.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title and seek bar are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int textColor) {
		if (barColor != -1) {
			toolbarColor = barColor;

			LinearLayout controlLayout =
					findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on storage and with the
	 * player, off the UI thread. It returns whether anything changed, and onPostExecute then
	 * redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage still allows the existence checks.
				boolean storageIsReady = (Environment.MEDIA_MOUNTED.equals(externalStorageState)) ||
						(Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));

				// Queued downloads are resent only while mobile or Wi-Fi is connected.
				boolean networkIsMobileOrWiFi = ConnectivityUtil.isMobileOrWifiConnected();

				if (audioService != null) {
					boolean playlistIsPlayingHere = playlist.isSameAs(audioService
							.getPlaylist());

					AudioItem currentItem;
					if (playlistIsPlayingHere) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When this list is not playing, an empty item stands in, so no row counts
						// as the current one.
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							boolean isSameItem = false;
							if ((currentItem != null) &&
									(item.url != null) &&
									(currentItem.url != null)) {
								// URLs are normalized and compared ignoring case; for example, two
								// forms of one address that normalizeUrl maps to the same text
								// match.
								isSameItem = AudioItem.normalizeUrl(item.url)
										.equalsIgnoreCase(
												AudioItem.normalizeUrl(currentItem.url));
							}
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A downloaded flag whose file is missing, or whose storage is
								// unavailable, is cleared. A DOWNLOADED status without the flag
								// gets the flag if the file exists, otherwise the status drops to
								// NONE. An unmounted card therefore clears every downloaded flag.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if ((storageIsReady) &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(
													audioCacheService.getFilePath(uri)).exists())) {
										fileExists = true;
									}
									if (!fileExists) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = false;
									if ((storageIsReady) &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(
													audioCacheService.getFilePath(uri)).exists())) {
										fileExists = true;
									}
									if (fileExists) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;

								// Queued items are sent to download again unless they are live or
								// not downloadable. PLAYING or STREAMING entries that are not the
								// current item here become STOPPED.
								if ((networkIsMobileOrWiFi) &&
										(cacheStatus == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											audioCacheService
													.download(item.url);
										}
									}
								} else if (((cacheStatus == CacheItem.Status.PLAYING) ||
										(cacheStatus == CacheItem.Status.STREAMING)) &&
										((!playlistIsPlayingHere) || (!isSameItem))) {
									audioCacheService.setItemStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; other states leave it unchanged.
							if ((playlistIsPlayingHere) && (isSameItem)) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(uri,
												CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setItemStatus(uri,
												CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(uri,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; player-related statuses are not
					// touched.
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if ((storageIsReady) &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(
													audioCacheService.getFilePath(uri)).exists())) {
										fileExists = true;
									}
									if (!fileExists) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = false;
									if ((storageIsReady) &&
											(audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(
													audioCacheService.getFilePath(uri)).exists())) {
										fileExists = true;
									}
									if (fileExists) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The result is the Boolean from doInBackground; a cancelled task or no change leaves
			// the list as is.
			Boolean changed = (Boolean) o;
			if ((!isCancelled()) && (changed) &&
					(recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
	 * onReceive only compares the action and changes no state.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (!"com.mivorio.dev137436.app459684.SetRingtoneService.RINGTONE_SET".equals(act)) {
				"com.mivorio.dev137436.app459684.SetRingtoneService.ERROR".equals(act);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist. STATE_CHANGED
	 * updates buttons, blinking, time and title and then redraws the rows. POSITION_CHANGED moves
	 * the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (!isPlaylistPlayingHere()) {
				return;
			}
			if ("com.mivorio.dev137436.app459684.broadcast.STATE_CHANGED".equals(act)) {
				String state =
						intent.getStringExtra("com.mivorio.dev137436.app459684.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app459684.extra.PLAYER_TYPE",
						0);

				// Enum.valueOf throws if the STATE extra is missing or not a State name. States
				// not listed change nothing here, but the rows are still redrawn.
				switch (AudioService.State.valueOf(state)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText()
							);
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						// The seek bar is looked up only on Stopped; other cases use it only if
						// already found.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app459684.broadcast.POSITION_CHANGED".equals(act)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev137436.app459684.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatDuration(position));
				} else {
					int position =
							intent.getIntExtra("com.mivorio.dev137436.app459684.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.formatDuration(position));
				}
			} else if ("com.mivorio.dev137436.app459684.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
				String nowPlaying =
						intent.getStringExtra("com.mivorio.dev137436.app459684.extra.NOW_PLAYING_TEXT");
				String titleText = "";
				// An empty text shows no_track. While the service is stopped and a real title is
				// showing, a new text blanks the title instead of replacing it.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					titleText = getString(R.string.no_track);
				} else {
					titleText = nowPlaying;
					if ((audioService != null) &&
							(audioService.getState() == AudioService.State.Stopped)) {
						if ((statusText != null) &&
								(!statusText
										.equals(getString(R.string.no_track)))) {
							titleText = "";
						}
					}
				}
				setTrackTitle(titleText);
			} else if (!"com.mivorio.dev137436.app459684.broadcast.TRACK_CHANGED".equals(act)
					&& "com.mivorio.dev137436.app459684.broadcast.ERROR".equals(act)) {
				// TRACK_CHANGED falls through without action; ERROR shows its message only if one
				// is present.
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev137436.app459684.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED adopt the published playlist, NOT_LOADED
	 * starts an expansion, and ERROR stops the refresh progress only for an expansion failure.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			// Decided before the playlist field is replaced, so the check compares the service
			// with the list that was shown before.
			boolean restartPlayer = false;
			if ("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(act)) {
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSameAs(playlist)))) {
					restartPlayer = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// The manager publishes its result in a static slot; a null slot leaves the
				// current playlist in place.
				Playlist loadedPlaylist = Radio92200_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Repeat is forced OFF and the current shuffle mode kept before the list goes
					// to the service; syncWithServicePlaylist carries over the service's current
					// track.
					syncWithServicePlaylist(playlist);

					// This may start a pending auto-play; the loaded list is then written back to
					// file.
					refreshPlaylistAdapter();
					savePlaylist();
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playMode = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && (isPlaylistPlayingHere())) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
				// A missing or too old file falls back to expanding from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSameAs(playlist)))) {
					restartPlayer = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist loadedPlaylist = Radio92200_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// No save here: the expansion was requested with SAVE_AFTER_EXPANDING.
					refreshPlaylistAdapter();
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playMode = 3;
					}
				}
				// Progress stops after EXPANDED whether or not a playlist was published.
				stopRefreshProgress();
			} else if ("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
			} else if ("com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.broadcast.ERROR".equals(act)) {
				// The STATUS extra names a LoadState; valueOf throws on an unknown name. Saving
				// and loading errors are ignored here.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					LoadState loadStatus = LoadState.valueOf(statusString);
					switch (loadStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
					}
					return;
				}
			}
		}
	}
}
