/*
 * Runs playlist work on an IntentService worker thread: load requests read a playlist file and
 * reject it as stale when it is older than a maximum age, expand requests rebuild the current
 * playlist from string-array resources and may save the result, and save requests write the
 * current playlist to a file. Each step records a PlaylistStatus both in the volatile status field
 * and in private shared preferences, so static helpers such as isLoadingOrExpanding can query it
 * from any context. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status. Cancel requests are caught in onStartCommand on the main thread, which flags the active
 * loader and expander that the worker checks.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager for {@link Playlist}s, including loading, saving, and expanding.
 */
public class Audio452106_PlaylistManager extends IntentService {
	
	// Playlist Manager actions
	public static final String ACTION_LOAD = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand rather than in the work queue, so it can interrupt a job that is
	 * already running.
	 */
	public static final String ACTION_CANCEL = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.action.CANCEL";
	
	// Manager broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the status at the time of sending in EXTRA_STATUS, plus the
	 * filename or playlist id when known.
	 */
	public static final String BROADCAST_ERROR = "com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	public static final String EXTRA_FILES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; a value of zero or less skips the staleness check in loadPlaylistFile
	 * entirely.
	 */
	public static final String EXTRA_MAX_AGE_MILLISEC = "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS";
	
	// Default max_age of a playlist, used when the load request doesn't specify one.
	// 1 day = 24 hours = 1440 minutes = 86400 seconds = 86400000 milliseconds.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	// Playlist Manager preferences
	private static final String PREFS_MANAGER_NAME = "com.valnetia.suaraheroml.Audio452106.PlaylistManager";
	/**
	 * Holds status.name(); readStatus turns it back into a constant with PlaylistStatus.valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Current playlist
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; all broadcasts from this service stay inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	// Current loader + expander
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader, reassigned by the worker for each job so that onStartCommand and onDestroy, on
	 * the main thread, can reach whichever one is in use.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio452106_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio452106_PlaylistManager");
	}

	
	// Tell the playlist manager to load the specified playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio452106_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check, so a file loaded through this intent is
		// accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the parsed playlist or null; null means cancelled, stale, missing or unreadable, and
	 * status tells these apart except for cancellation, which leaves status at LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgePeriodMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before open(), so time spent opening the file is not counted toward its age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			// Quit if the load attempt has been cancelled or has failed
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Calculate the age of the file
			long idlePeriodMilliSecs = now - loader.timestamp;
			
			// If the file's too old, mark it as stale and don't read it.
			if (maxAgePeriodMilliSecs > 0 &&
					(idlePeriodMilliSecs < 0 || idlePeriodMilliSecs > maxAgePeriodMilliSecs)) {
				// With the default max age of 86400000, a file whose timestamp is 90000000 ms old
				// lands here, as does one whose timestamp lies in the future; playlist stays null
				// and the caller broadcasts NOT_LOADED with status STALE.
				setStatus(PlaylistStatus.STALE);
				
				// If not, read the playlist
			} else {
				// FRESH is set only after toPlaylist() returns, so an IOException from it leaves
				// ERROR_LOADING instead.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it; swapping the two catch
			// blocks would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	
	// Read the playlist manager's status from shared prefs
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The fallback is not reached because contains() was checked first; the stored string
			// comes from setStatus as a constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	public static String getPrefix() {
		return PREFS_MANAGER_NAME + ".";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio452106_PlaylistManager.currentPlaylist = playlist;
	}

	
	// Save a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		
		// No playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
		// and no write attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing loader here means onDestroy sees this save loader, and its SAVING check keeps
		// the write from being cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename); 
			
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast request to notify the app of the saved playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus in other components sees the new value as
		// soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		// If something goes wrong, broadcast the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so each caller sets the failure status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * These read the persisted status rather than the field, so they answer without a running
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// A loader is left alone while status is SAVING so a file write is not cut short;
		// otherwise running or pending load work is cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, handling one intent at a time in arrival order.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole
				// request, including the early error return below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgePeriodMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylistFile(filename, maxAgePeriodMilliSecs);
				
				// Quit if the load attempt has been cancelled
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// Checked after loading because a cancel from onStartCommand can arrive at any
					// point during loadPlaylistFile; a set flag wins even when a playlist was
					// produced.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// No playlist available, broadcast failure of load request.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from the status set during loading, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} else {
					// Make the loaded playlist current and notify the app
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio452106_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Done
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean saveExpandedPlaylist = false;
				
				// Get the current playlist and its meta-data
				final Playlist originalPlaylist = Audio452106_PlaylistManager.currentPlaylist;
				// Captured up front so the error broadcasts below still name the original
				// playlist.
				final String originalPlaylistId = originalPlaylist != null? originalPlaylist.id : null;
				
				if (originalPlaylist != null) {
					
					// Get request extras
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Check whether the expanded playlist will be saved afterwards
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						// A null filename also passes the empty check, leaving savePlaylist to
						// reject it with ERROR_SAVING.
						saveExpandedPlaylist = true;
					}
					
					// Expand the already loaded playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
						
					} else {
						Resources resources = getResources();
						if (resources != null) {
							
							// Starts from the original id and title; the lines below carry over
							// author, version, description and language as well.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id,
									originalPlaylist.title);
							String[] files = resources.getStringArray(FILES_RES_ID);
							String[] titles = resources.getStringArray(TITLES_RES_ID);
							String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
							String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
							
							// Copy the playlist's meta-data to the expander
							expander.author = originalPlaylist.author;
							expander.version = originalPlaylist.version;
							expander.description = originalPlaylist.description;
							expander.language = originalPlaylist.language;
							
							// Expand the playlist
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
					
					// Quit if the expander has been cancelled.
					if (expander != null && expander.isCancelled()) {
						// onStartCommand can cancel the expander mid-expand; any result it built
						// is then discarded and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					// Register the expansion succeeded
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, notified before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Make the expanded playlist current and notify the app
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio452106_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						// Save the expanded playlist
						if (saveExpandedPlaylist) {
							// Runs after the EXPANDED broadcast, so receivers hear of the
							// expansion first, then status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
						
						// Quit on error
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					
				} else {
					// Expansion needs a playlist already set through ACTION_LOAD or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				// Done
				return;
				
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Works on currentPlaylist; savePlaylist then sets SAVING again, or replaces it
				// with ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio452106_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent would only see this intent
			// after the current job finished.
			if (ACTION_CANCEL.equals(action)) {
				// Stop loading or expanding a playlist
				cancelled = true;
				
				if (loader != null) {
					// Marking the loader cancelled directly lets the worker's isCancelled checks
					// in loadPlaylistFile and onHandleIntent see it.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and later reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
