package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and
 * answers with local broadcasts. Status is also kept in shared preferences, so the static checks
 * work without a running instance.
 */
public class Audio452092_PlaylistManager extends IntentService {

	// Actions handled by this service
	private static final String ACTION_PREFIX = "com.valnetia.suaraheroml.Audio452092.PlaylistManager.";
	private static final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	// Values passed as extras
	private static final String
		EXTRA_FILENAME = "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
		BUNDLE_FILES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID",
		BUNDLE_TITLES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID",
		BUNDLE_DESCRIPTIONS_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		BUNDLE_TRACK_TYPES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		BUNDLE_SAVE_AFTER_EXPANDING = "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		BUNDLE_ERROR_CODE = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS",
		BUNDLE_PLAYLIST_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID",
		BUNDLE_MAX_AGE_MILLISECS = "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions sent back to callers
	public static final String
		BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.",
		PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
		PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
		PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
		ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Preferences
	private static final String PREFERENCES_NAME = ACTION_PREFIX.
		substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * The preferences file is named after ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	// Current playlist shared with the rest of the app
	private static Playlist currentPlaylist = null;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True once a cancel action has been received
	private volatile boolean cancelled = false;

	// For broadcasting notifications back to the caller
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
 
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio452092_PlaylistManager() {
		super("Audio452092_PlaylistManager");
	}

	/**
	 * Create an intent for use by clients of the
	 * playlist manager service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio452092_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the staleness check off. A load intent without this extra gets one
		// day instead.
		intent.putExtra(BUNDLE_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}

	/**
	 * Load a playlist from the specified fileName.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		// Returns null when the load is cancelled, interrupted, stale, missing or unreadable.
		// Every case except cancel sets a status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before reading, so a slow read does not add to the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, fileName);	// throws FileNotFoundException 

			// If we've been interrupted while loading, bomb out.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// If the file's too old, bomb out with an error
			long ageMillis = now - loader.timestamp;
			// A timestamp in the future (negative age) also counts as stale. Example: with one
			// day, 86400000 ms, a file written 25 hours earlier is 90000000 ms old and is
			// rejected.
			if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Return status as stored in preferences
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
	
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				String persistedStatus = preferences.getString(
					PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(persistedStatus);
			}
		}

		return status;
	}
	
	// Return the PlaylistManager's ACTION_PREFIX
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the specified playlist to the file specified by fileName. 
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// Only save if nothing's null or empty
		if ((playlist != null) && (fileName != null) &&
			(!"".equals(fileName))) 
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty file name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// Store the status in memory and in preferences
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				String persistedStatus = newStatus.name();
				editor.putString(PREFERENCES_KEY_STATUS, persistedStatus);
				// commit() writes synchronously, so a status check made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	// Broadcast an error notification to the caller
	private void broadcastError(String filename, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error code is the current status, so setStatus must run before each call.
		intent.putExtra(BUNDLE_ERROR_CODE, status.name());

		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistID != null) 
			intent.putExtra(BUNDLE_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(intent);
	}

	// Current playlist shared with the rest of the app
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Return true if the stored status is EXPANDING
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Return true if the stored status is LOADING or EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	// Return true if the stored status is SAVING or EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	// Lifecycle methods
	//
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a running load or expand when the service is destroyed. A save in progress is left
	 * to finish.
	 */
	@Override
	public void onDestroy() {

		// Cancel operations when destroyed
		if (status != PlaylistStatus.SAVING) {	// We don't stop saving!
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null) {	// We may have to stop expanding
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
	
		super.onDestroy();
	}

	// Dispatch on the requested action
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			String fileName;
			String playlistID;
			Playlist playlist = null;

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Load a playlist given a filename
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAgeMillis = intent.getLongExtra(BUNDLE_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation takes precedence over a loaded playlist. The expander checked here
				// may be left over from an earlier expand on this instance.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null) 
				{
					// Broadcast "playlist loaded" notification back to caller
					Intent loadIntent = new Intent();
					loadIntent.setAction(PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, fileName);
					loadIntent.putExtra(BUNDLE_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
				else
				{
					// Broadcast "playlist not loaded" notification back to caller
					Intent loadIntent = new Intent();
					// The error code is whatever loadPlaylist left in status, such as STALE or
					// NOT_FOUND.
					loadIntent.setAction(PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(BUNDLE_ERROR_CODE, 
						status.name());
					loadIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from the last successful load or expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistID = sourcePlaylist.id;
				int filesResID = intent.getIntExtra(BUNDLE_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(BUNDLE_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(
					BUNDLE_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(
					BUNDLE_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, so the later save reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName)) &&
					intent.getBooleanExtra(BUNDLE_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {

						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.title);

						String[] fileList = res.getStringArray(filesResID);
						String[] titleList = res.getStringArray(
							titlesResID);
						String[] descriptionList = res.getStringArray(
							descriptionsResID);
						String[] trackTypeList = res.getStringArray(
							trackTypesResID);

						expander.description = sourcePlaylist.description;
						expander.source = sourcePlaylist.source;
						expander.category = sourcePlaylist.category;
						expander.extras = sourcePlaylist.extras;
						playlist = expander.expand(
							fileList,
							titleList,
							descriptionList,
							trackTypeList).build();
					}
				}

				// If we've been interrupted while expanding, or cancelled,
				// bomb out without broadcasting success
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which then replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast "playlist expanded" notification back to caller
					Intent expandIntent = new Intent();
					expandIntent.setAction(PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandIntent.putExtra(BUNDLE_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(expandIntent);

					// The save runs after the EXPANDED broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Save the current playlist given a filename
				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once instead of waiting
	 * behind the running request.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			if ((ACTION_CANCEL.equals(intent.getAction()))) {
				// cancelled is never reset, so any later load or expand handled by this instance
				// reports as cancelled.
				cancelled = true;
				if (loader != null)	// We may have to stop loading
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)	// We may have to stop expanding
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
