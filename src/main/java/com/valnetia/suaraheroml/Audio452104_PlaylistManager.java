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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio452104_PlaylistManager extends IntentService {
	
	/**
	 * prefix of the actions and broadcasts handled by this service.
	 */
	public static String getActionPrefix() {
        // Actions and broadcasts both start with this prefix; the extras use EXTRA_PREFIX, which
        // has no class name in it.
        return "com.valnetia.suaraheroml.Audio452104.PlaylistManager.";
    }
	/**
	 * prefix of the local broadcasts sent by this service.
	 */
	private static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	// intent extras use a prefix without the class name
	private static final String EXTRA_PREFIX = "com.valnetia.suaraheroml.PlaylistManager.extra.";

	/**
	 * The receiver reads EXTRA_STATUS to tell which failure or cancellation happened.
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they are known.
	 */
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Notifies that the playlist specified by EXTRA_FILENAME was loaded.
	 * EXTRA_PLAYLIST_ID is the playlist's ID.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Notifies that the playlist specified by EXTRA_FILENAME could not be loaded.
	 * EXTRA_STATUS is the status.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Notifies that the current playlist was expanded.
	 * EXTRA_PLAYLIST_ID is the playlist's ID.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Notifies that the playlist was saved to EXTRA_FILENAME.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
    /**
     * prefix of the actions that the worker thread executes.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * A long in milliseconds. A value of 0 or less accepts a file of any age. If the extra is
	 * missing, onHandleIntent uses 86,400,000 (24 hours).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** saves to EXTRA_FILENAME after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** saves the current playlist to EXTRA_FILENAME */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * This action does its work in onStartCommand, because queued work would only see it after the
	 * running job finishes.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /**
     * Static so the static getters and later service instances can see it. It is replaced only
     * after a load or expansion succeeds.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand read these on the main thread while the worker
	 * thread writes them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand. A new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	// shared preferences holding the last status
	private static final String PREF_OPTIONS = "com.valnetia.suaraheroml.Audio452104.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), so renaming an enum constant makes readStatus throw on a stored
	 * old name.
	 */
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Creates an IntentService. Invoked by the Service implementation with
     * the name of the worker thread.
     */
    public Audio452104_PlaylistManager() {
        // Name of the single worker thread. IntentService runs the intents one at a time on it.
        super("Audio452104_PlaylistManager");
    }
    
    /**
     * Creates an intent that loads the playlist file with the given name,
     * whatever its age.
     */
	static Intent createLoadIntent(final Context context,
			final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio452104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loadPlaylist skips the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null if the file is missing, too old or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		try {
            // Taken before open(), so the age counts from the request, not from when the file
            // finished opening.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
		        // Example: maxAgeMillis 86,400,000 and a timestamp 2 hours old gives an age of
		        // 7,200,000, so the file loads. A future timestamp gives a negative age, which
		        // counts as stale unless maxAgeMillis <= 0.
		        final long age = now - loader.timestamp;
		        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
					final Playlist playlist = loader.toPlaylist(this);
					// Status becomes FRESH before AudioService is told. If the loader was
					// cancelled, no status is set here, so it stays LOADING.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
		        setStatus(PlaylistStatus.STALE);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Reads the persisted status, so callers get an answer without a running service instance.
	 * Returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREF_OPTIONS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio452104_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * saves the given playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field. onDestroy then sees a writing loader but leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				// Set before the broadcast, so a receiver that calls readStatus sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				final Intent localIntent = new Intent();
				localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException. The filename in the broadcast may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * sets the current status and persists it in the shared preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit() writes synchronously, so the static is* helpers see the new value as soon as
		// this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREF_OPTIONS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * broadcast a generic error condition.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * These use the persisted status, not the instance field, so any context can query them.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
		// cancel a running load or expansion, but let a save complete
        if ((status != PlaylistStatus.SAVING) && (loader != null) 
        		&& (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

	/**
     * Runs the load, expand and save actions on the worker thread.
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
        // The intent can be null when the system redelivers a start.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);							
				final String filename = intent.getStringExtra(EXTRA_FILENAME);									
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel request, seen through the flag, the loader or the expander, turns
					// the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							final Intent localIntent = new Intent();
 				            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
 				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
 	    					// Assigned before sending, so receivers that call
 	    					// getCurrentPlaylist get the new playlist.
 	    					currentPlaylist = playlist;
 				            localIntent.putExtra(EXTRA_FILENAME, filename);
		 		            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
 				            broadcastManager.sendBroadcast(localIntent);
							return;
						}
						// not loaded: broadcast the status
						final Intent localIntent = new Intent();
 			            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
 			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
 			            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
 			            localIntent.putExtra(EXTRA_STATUS, status.name());
 			            localIntent.putExtra(EXTRA_FILENAME, filename);
 		    			broadcastManager.sendBroadcast(localIntent);
						return;
					}
					// cancelled while loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
            if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// A local copy keeps this expansion on one playlist even if setCurrentPlaylist
    			// runs meanwhile.
    			final Playlist currentPlaylist = Audio452104_PlaylistManager.currentPlaylist;
    			if (currentPlaylist != null) {
    				String filename;
    				int filesId;
    				int titlesId;
    				int descriptionsId;
    				int trackTypesId;
        			final String playlistId = currentPlaylist.id;
        			// Resource ids default to 0. Resources.getStringArray throws NotFoundException
        			// for an id that does not exist.
        			filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this check. savePlaylist then rejects it and reports
        			// ERROR_SAVING.
        			final boolean saveAfterExpanding = !"".equals(filename)
        					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			Playlist expandedPlaylist = null;
        			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylist.id);
	    				return;
        			}
        			else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							final String[] filenames = resources.getStringArray(filesId);
							final String[] titles = resources .getStringArray(titlesId);
							final String[] descriptions = resources
									.getStringArray(descriptionsId);
							final String[] trackTypes = resources .getStringArray(trackTypesId);
							// The expanded playlist keeps the source playlist's metadata.
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.info = currentPlaylist.info;
							expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
        			// cancelled while expanding
            		if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        				return;
            		}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
	    				final Intent localIntent = new Intent();
			            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        Audio452104_PlaylistManager.currentPlaylist = expandedPlaylist;
			            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            broadcastManager.sendBroadcast(localIntent);
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and SAVED or an error afterwards.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
					// expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
    			}
				// no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again, or ERROR_SAVING on invalid input.
    			setStatus(PlaylistStatus.SAVING);							
				savePlaylist(Audio452104_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
				return;
            }
            // cancellation is handled in onStartCommand()
            if (ACTION_CANCEL.equals(action)) {
				return;
            }
		}
	}

    /**
     * Handles cancellation at once instead of queueing it behind the
     * running work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so it can flag the job the worker thread is running. The
        // cancel intent is still queued and ignored in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
	            // Unlike onDestroy, this also cancels a save in progress.
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
	            expander.cancel();
            }
	        stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
