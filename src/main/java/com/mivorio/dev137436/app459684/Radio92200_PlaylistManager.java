package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app459684.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app459684.Playlist.PlaylistExpander.ExpandStatus;
import com.mivorio.dev137436.app459684.Playlist.PlaylistFile;
import com.mivorio.dev137436.app459684.Playlist.PlaylistFile.FileStatus;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist load, expand
 * and save requests in a service on a separate handler thread.
 */
public class Radio92200_PlaylistManager extends IntentService {

	/**
	 * The status lives in shared preferences so that readStatus can report it to other components.
	 * Each setStatus overwrites this single key, so only the latest state is kept.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app459684.Radio92200.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * This is static so the cached playlist outlives the service instance, which stops once its
	 * intent queue is empty. It is replaced on each successful load or expansion.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistFile fileTask;
	private volatile PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;

	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example prefix +
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {		return "com.mivorio.dev137436.app459684.Radio92200.PlaylistManager.";	}
	
	public Radio92200_PlaylistManager() {		super("Radio92200_PlaylistManager");	}
	
	/**
	 * Tests whether expansion is taking place.
	 * @return True if expansion still taking place, false if not.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == LoadState.EXPANDING;
	}
	
	/**
	 * Tests whether either loading or expansion is taking place.
	 * @return True if either loading or expanding still taking place, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadState s = readStatus(ctx);
		return s == LoadState.LOADING || s == LoadState.EXPANDING;
	}
	
	/**
	 * Tests whether either saving or expansion is taking place.
	 * @return True if either saving or expanding still taking place, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadState s = readStatus(ctx);
		return s == LoadState.SAVING || s == LoadState.EXPANDING;
	}

	/**
	 * Sets the cached playlist.
	 * @param p_playlist The playlist to cache.
	 */
	static void setLoadedPlaylist(Playlist p_playlist) {
		loadedPlaylist = p_playlist;
	}
	
	/**
	 * Creates an intent calling for the load of the specified playlist file.
	 * @param pContext The context sending the intent.
	 * @param pPlaylistFileName The name of the playlist file to load.
	 * @return The {@link Intent} object representing the call.
	 */
	static Intent createLoadIntent(Context pContext, String pPlaylistFileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, pContext, Radio92200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", pPlaylistFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply a one-day default.
		intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist file and creates a {@link Playlist} object from it.
	 * @param p_fileName The name of the playlist file to load.
	 * @param p_maxAgeMillis If the timestamp on the file corresponds to a date 
	 * earlier than (current time - maxAge), this method will cancel the load
	 * and return null. 
	 * @return The loaded playlist, or null if loading failed or was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String p_fileName, long p_maxAgeMillis) {
		Playlist p = null;
		LoadState newState = null;
		
		fileTask = new PlaylistFile();
		if(fileTask != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				fileTask.load(this, p_fileName);

				if(!fileTask.isCancelled() && fileTask.status != FileStatus.ERROR) {
					// Check the age of the file if necessary.
					long ts = fileTask.timestamp;
					long age = now - ts;
					// Example: with maxAge 86400000 (one day), a file stamped 25 hours ago has age
					// 90000000, so it is STALE and null is returned. A timestamp in the future
					// gives a negative age and also counts as stale. A maxAge of 0 or less skips
					// the check.
					if(p_maxAgeMillis > 0 && (age < 0 || age > p_maxAgeMillis)) {
						newState = LoadState.STALE;
					} else {
						p = new Playlist(fileTask, this);
						// FRESH is set here while newState stays null, so the setStatus call below
						// does not overwrite it.
						setStatus(LoadState.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				newState = LoadState.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newState = LoadState.ERROR_LOADING;
			}

			// On a cancelled or ERROR load with no exception, newState stays null and the status
			// keeps its previous value.
			if(newState != null)
				setStatus(newState);
		}
		return p;
	}

	/**
	 * Reads the status out of the preferences and returns it.
	 * @param ctx The context calling this method.
	 * @return The read status or UNKNOWN if none.
	 */
	static LoadState readStatus(ContextWrapper ctx) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences prefs = ctx
				.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			// setStatus writes only LoadState names, so they convert back here. Any other stored
			// string would make valueOf throw IllegalArgumentException.
			status = LoadState.valueOf(prefs.getString(PREFS_STATUS_KEY, LoadState.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Retrieves the last loaded or expanded playlist.
	 * @return The current playlist, or null if none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Expands the given playlist with the tracks from the given string array resources.
	 * @param source The source playlist.
	 * @param pFilesResourceId
	 * @param pTitlesResourceId
	 * @param pDescriptionsResourceId
	 * @param pCategoryIdsResourceId
	 * @param pSaveAfterExpanding
	 * @param pPlaylistFileToSave 
	 */
	private void expandPlaylist(Playlist source, int pFilesResourceId, int pTitlesResourceId,
			int pDescriptionsResourceId, int pCategoryIdsResourceId, boolean pSaveAfterExpanding,
			String pPlaylistFileToSave) {
		Playlist p = null;
		
		// Was the source playlist found?
		if(source != null) {

			// A CANCEL received before expansion starts skips the work entirely; the check below
			// reports it, and the error broadcast still carries the playlist id.
			if(!cancelled) {
				Resources res = null;
				if(source != null && (res = this.getResources()) != null) {
					expandTask = new PlaylistExpander(source.id, source.name);
					if(expandTask != null) {
						// Each id must name a string-array resource. getStringArray throws
						// Resources.NotFoundException otherwise, for example for the default id 0,
						// and nothing here catches it.
						String[] files = res.getStringArray(pFilesResourceId);
						String[] titles = res.getStringArray(pTitlesResourceId);
						String[] descriptions = res.getStringArray(pDescriptionsResourceId);
						String[] categories = res.getStringArray(pCategoryIdsResourceId);

						// Copy the media collections data from
						// the source into the expander.
						expandTask.mediaCollections = source.mediaCollections;
						expandTask.collectionIds = source.collectionIds;
						expandTask.collectionUris = source.collectionUris;
						expandTask.collectionDescriptions = source.collectionDescriptions;
						p = expandTask.expand(files, titles, descriptions, categories).toPlaylist();
					}
				}
			}
			
			// Has the expansion been cancelled?
			if(cancelled || (expandTask != null && expandTask.isCancelled())) {
				setStatus(LoadState.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
			} else {
				if(p != null) {
					setStatus(LoadState.EXPANDED);
					
					AudioService.onPlaylistExpanded(p);
					
					if(p != null) {
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				    	intent.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				    	// The playlist is cached before the broadcast, so receivers calling
				    	// getLoadedPlaylist get the expanded playlist.
				    	setLoadedPlaylist(p);
				    	intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.PLAYLIST_ID", p.id); 
				    	broadcaster.sendBroadcast(intent);
					}
					
					// The save runs on the same worker thread after the EXPANDED broadcast. The
					// status then moves to SAVING, then SAVED or ERROR_SAVING.
					if(pSaveAfterExpanding) {
						savePlaylist(p, pPlaylistFileToSave);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, source.id);
				}
			}
		} else {
			setStatus(LoadState.ERROR_EXPANDING);
			broadcastError(null, null);
		}		
	}	

	/**
	 * Stores the playlist to a file.
	 * @param source The playlist to save.
	 * @param pPlaylistFileToSave The name of the file to save to, overwriting previous contents.
	 */
	private void savePlaylist(Playlist source, String pPlaylistFileToSave) {
		
		if(source == null || pPlaylistFileToSave == null || "".equals(pPlaylistFileToSave)) {
			
			// Can't save a non-existent or unnamed playlist.
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(pPlaylistFileToSave, null);
		} else {
			setStatus(LoadState.SAVING);
			
			fileTask = new PlaylistFile(source);

			if(fileTask == null) {
				
				// Could not create the save object.
			} else {
				try {
					
					DataOutputStream output = null;	
					fileTask.status = FileStatus.RUNNING;
					try {
						// MODE_PRIVATE replaces any existing app-private file with this name.
						output = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(pPlaylistFileToSave, Context.MODE_PRIVATE)));
						fileTask.write(output);
						fileTask.status = FileStatus.DONE;
					} catch (IOException e) {
						fileTask.status = FileStatus.ERROR;
						throw e;
					} finally {
						if(output != null) {
							try {
								output.flush();
							} catch (IOException e) {
								throw e;
							} finally {
								output.close();
							}
						}
					}
					setStatus(LoadState.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);

			        // Return the filename against which this save was issued so
			        // that the caller can know exactly what playlist file exists.
			        intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", pPlaylistFileToSave);
			        broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
	                e.printStackTrace();
	                setStatus(LoadState.ERROR_SAVING);
	                broadcastError(pPlaylistFileToSave, null);
	            }
			}
		}
	}
	 
	/**
	 * This updates both the in-memory status, read by broadcastError and onDestroy, and the
	 * persisted copy read by readStatus. commit writes synchronously, so a readStatus call right
	 * after sees the new value.
	 */
	private void setStatus(LoadState p_status) {
		this.status = p_status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREFS_STATUS_KEY, p_status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status, so callers must call setStatus before this to report
	 * the right failure.
	 */
	private void broadcastError(String p_fileName, String p_id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.STATUS", status.name());
        if(p_fileName != null)
        	intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", p_fileName);
        if(p_id != null)
        	intent.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.PLAYLIST_ID", p_id); 
        broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Cancel a pending or running load unless saving, and any
		// pending or running expansion.
		if(status != LoadState.SAVING) {
			if(fileTask != null && (fileTask.status == FileStatus.PENDING 
					|| fileTask.status == FileStatus.RUNNING)) {
				fileTask.status = FileStatus.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.status == ExpandStatus.PENDING
				|| expandTask.status == ExpandStatus.RUNNING)) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		
		if(intent != null) {
			final String action = intent.getAction();
			// Actions are matched by exact string. Unknown actions and a null intent do nothing.
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(LoadState.LOADING);
				
				filename = intent.getStringExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist p = null;

				if(filename != null && !"".equals(filename)) {

					p = loadPlaylist(filename, maxAge);

					// Loading cancelled?
					if(cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(p != null) {
						if(p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					        // Cache this playlist so that anything that wants it can get it.
					        loadedPlaylist = p;
					        broadcast.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", filename);
					        broadcast.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.PLAYLIST_ID", p.id);
					        broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.STATUS", status.name());
				        broadcast.putExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME", filename);
				        broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(LoadState.EXPANDING);
				
				// Only the cached playlist can be expanded; abort if there is none.
				Playlist source = loadedPlaylist;

				if(source != null) {
					final int filesResourceId = intent.getIntExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResourceId = intent.getIntExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResourceId = intent.getIntExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int categoryIdsResourceId = intent.getIntExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String playlistFileToSave = intent.getStringExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME"); 
					// A null filename passes this test, so the save flag is kept, but savePlaylist
					// then rejects the save with ERROR_SAVING. An empty filename forces no save.
					final boolean saveAfterExpanding =
							!"".equals(playlistFileToSave) ? intent.getBooleanExtra(
							"com.mivorio.dev137436.app459684.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					expandPlaylist(source, filesResourceId, titlesResourceId,
							descriptionsResourceId, categoryIdsResourceId,
							saveAfterExpanding, playlistFileToSave);
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(LoadState.SAVING);
				
				// This saves the cached playlist. A null cache or an empty or missing filename
				// gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app459684.PlaylistManager.extra.FILENAME"));				
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent would only see it
			// after every earlier queued intent had finished. The cancelled flag is never cleared,
			// so later LOAD and EXPAND intents handled by this instance are treated as cancelled.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.status = FileStatus.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
