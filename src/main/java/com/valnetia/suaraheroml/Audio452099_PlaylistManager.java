/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through getStatus and the isLoading, isExpanding and isSaving
 * helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is held in a static field that expand and save read, so a load
 * or setCurrentPlaylist call must come before them. Cancel requests are caught in onStartCommand
 * on the main thread and flagged so the worker can stop.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452099_PlaylistManager extends IntentService {
	// LOAD_PLAYLIST: arguments = filename, max_age
	private static final String ACTION_LOAD = "com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.LOAD";
	// EXPAND_PLAYLIST: arguments = list of filenames, titles, descriptions, track types, optional ("save") filename
	private static final String ACTION_EXPAND = "com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.EXPAND";
	// SAVE_PLAYLIST: arguments = option ("save") filename
	private static final String ACTION_SAVE = "com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.SAVE";
	// CANCEL_PLAYLIST
	private static final String ACTION_CANCEL = "com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	private static final String EXTRA_STATUS = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID"; 

	/**
	 * The status is stored under a single key as the enum constant's name; getStatus turns it back
	 * into a PlaylistStatus with valueOf.
	 */
	private static final String PREFS = "com.valnetia.suaraheroml.Audio452099.PlaylistManager";
	private static final String PREFS_KEY = "STATUS";
	
	private static final String ACTION_PREFIX = "com.valnetia.suaraheroml.Audio452099.PlaylistManager.";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
    /**
     * Static so the playlist outlives a single intent and the service instance; it is written only
     * after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context cxt, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio452099_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    	// accepted; the one-day default in onHandleIntent applies only when this extra is absent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    // parse the file into a Playlist; returns null if the file is stale, missing or unreadable
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
		try {
    		playlistLoader = new Playlist.PlaylistLoader();
    		// The time is taken before open so that the load time does not count toward
    		// the file's age.
    		long startTime = System.currentTimeMillis();
    		playlistLoader.open(this, filename);
    		// On cancellation without failure the status is left as LOADING; onHandleIntent then
    		// sees the cancelled loader and sets CANCELLED_LOADING.
    		if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    			// the loading was cancelled or failed
    			if(playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		}
			// Example: started at 10,000 ms with a file timestamp of 4,000 gives an age of 6,000;
			// with maxAge 5,000 that is stale. A negative age, meaning a timestamp later than the
			// start, is also treated as stale.
			long fileAge = startTime - playlistLoader.timestamp;
			if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
    public Audio452099_PlaylistManager() {
        super("Audio452099_PlaylistManager");
    }
    
    static PlaylistStatus getStatus(final ContextWrapper cxt) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cxt.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if(sp != null && sp.contains(PREFS_KEY)) {
    		status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean saved = false;
    	// A null playlist or a null or empty filename skips the write, so the method falls through
    	// to ERROR_SAVING and an error broadcast.
    	if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
    			playlistLoader.save(this, filename);
    			saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		if(saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent result = new Intent();
			result.setAction(ACTION_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(result);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new status as soon as setStatus returns.
				editor.commit();
			}
		}
    }

    private void broadcastError(final String filename, final String pid) {
		Intent result = new Intent();
		result.setAction(ACTION_PREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the matching error status before calling
		// this.
		result.putExtra(Audio452099_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			result.putExtra(Audio452099_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(pid != null) {
			result.putExtra(Audio452099_PlaylistManager.EXTRA_PLAYLIST_ID, pid);
		}
		broadcastManager.sendBroadcast(result);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper cntxt) {
    	return (getStatus(cntxt) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as loading and, in isSaving, as saving, so an expansion in progress
     * reports true for both.
     */
    static boolean isLoading(final ContextWrapper cntxt) {
    	PlaylistStatus ps = getStatus(cntxt);
    	return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(final ContextWrapper cntxt) {
    	PlaylistStatus ps = getStatus(cntxt);
    	return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left running so the file write is not cut short; the
    	// expander is still cancelled below.
    	if(status != PlaylistStatus.SAVING) {
	    	if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of 1000 * 60 * 60 * 24 is one day (86,400,000 ms).
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
    			if(filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			final Playlist playlist = loadPlaylist(filename, maxAge);
    			// Checked even when a playlist was returned, so a cancel that arrives during
    			// loading discards the result and sends an error broadcast instead of
    			// PLAYLIST_LOADED.
    			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
   					broadcastError(filename, null);
   					return;
    			}
    			
    			if(playlist != null) {
        			Intent result = new Intent();
        			result.setAction(ACTION_PLAYLIST_LOADED);
        			result.addCategory(Intent.CATEGORY_DEFAULT);
        			// The static playlist is set before sending, so a receiver calling
        			// getCurrentPlaylist sees the new one.
        			currentPlaylist = playlist;
    				result.putExtra(EXTRA_FILENAME, filename);
        			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(result);
    			} else {
    				// The playlist was not loaded; report the resulting status.
	    			Intent result = new Intent();
	    			result.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    			result.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING, so receivers can tell why nothing was loaded.
	    			result.putExtra(EXTRA_STATUS, status.name());
	    			result.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(result);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// the current playlist is the one to expand
    			Playlist playlist = currentPlaylist;
    			String pid = null;
    			if(playlist != null) {
    				pid = playlist.id;
    			} else { // no current playlist: cannot expand. must be loaded first.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
   					broadcastError(null, pid);
   					return;
    			}
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty filename turns saving off; a null filename keeps the extra's value, and
    			// savePlaylist then rejects it with ERROR_SAVING.
    			final boolean saveWhenExpanded = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
   				Playlist expandedPlaylist = null;
    			if(cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
   					broadcastError(null, pid);
   					return;
    			} else if(playlist != null) {
					// expand this playlist
					Resources res = getResources();
					if(res != null) {
			    		// The expander starts with the current playlist's id and title, and the
			    		// metadata copied below, so the rebuilt playlist keeps them.
			    		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    			String[] files = res.getStringArray(filesResId);
		    			String[] titles = res.getStringArray(titlesResId);
		    			String[] descriptions = res.getStringArray(descrResId);
		    			String[] trackTypes = res.getStringArray(trackTypesResId);
		    			// prepare this expander with important fields from the playlist
		    			playlistExpander.description = playlist.description;
		    			playlistExpander.category = playlist.category;
		    			playlistExpander.author = playlist.author;
		    			playlistExpander.version = playlist.version;
		    			// finish loading this playlist
		    			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    	}
				}
				// Checked after expansion because a cancel from onStartCommand can land while
				// expand runs; a cancelled expansion is reported even if it produced a playlist.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
   					broadcastError(null, pid);
   					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
        			Intent result = new Intent();
        			result.setAction(ACTION_PLAYLIST_EXPANDED);
        			result.addCategory(Intent.CATEGORY_DEFAULT);
        			// The expanded playlist replaces the current one before the broadcast, and
        			// that is also what gets saved when saveWhenExpanded is set.
        			currentPlaylist = expandedPlaylist;
        			result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        			broadcastManager.sendBroadcast(result);
					if(saveWhenExpanded) 
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
    		} else if(ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// SAVING is set here even when savePlaylist then rejects a null playlist or
    			// filename and switches to ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		} else if(ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
    	// cancel can reach a load or expansion already running on the worker thread.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if(playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		// Stopping the service leads to onDestroy, which cancels the loader and expander again
    		// if they are still running or pending.
    		stopSelf();
    	}
    	// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
