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
 * {@code Audio452094_PlaylistManager} is an {@link IntentService} that manages the current
 * {@link Playlist} for this application.  It can load a playlist from a file or it can expand
 * the current playlist from string-array resources.  A playlist can be saved to a file.
 */
public class Audio452094_PlaylistManager extends IntentService {
    /**
     * Each broadcast action below is this prefix plus a suffix, e.g.
     * "...PlaylistManager.broadcast.ERROR". The trailing dot keeps the suffix a separate name
     * segment.
     */
    public static final String action_broadcast =
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.";

    public static final String broadcast_playlist_loaded = action_broadcast + "PLAYLIST_LOADED";
    public static final String broadcast_playlist_not_loaded = action_broadcast + "PLAYLIST_NOT_LOADED";
    public static final String broadcast_playlist_expanded = action_broadcast + "PLAYLIST_EXPANDED";
    public static final String broadcast_playlist_saved = action_broadcast + "PLAYLIST_SAVED";
    public static final String broadcast_error = action_broadcast + "ERROR";
    
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than building keys from getActionPrefix().
     */
    public static final String extra_filename = "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME";
    public static final String extra_files_resource_id = "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_resource_id = "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_resource_id = "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_resource_id = "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A missing extra means one day (86,400,000 ms). An explicit 0 or a negative value turns off
     * the age check in loadPlaylist().
     */
    public static final String extra_max_age_millisecs = "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_save_after_expanding = "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_status = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS";
    public static final String extra_playlist_id = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID";

    /** The default maximum age, in milliseconds, of a playlist file to load.  One day.
     */
    private static final long maxDefaultPlaylistAgeMilliSecs =
            1000 /* a second in milliseconds */ * 60 /* a minute in seconds */ *
            60 /* an hour in minutes */ * 24 /* a day in hours */;

    // Loads and saves a Playlist
    private volatile Playlist.PlaylistLoader store;
    // Expands the current Playlist
    private volatile Playlist.PlaylistExpander expander;
    // This manager's "current" playlist
    private static Playlist currentPlaylist;
    // This manager's status
    private volatile PlaylistStatus status;
    // This manager's LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;
    // True iff the user has requested the current operation be cancelled
    private volatile boolean cancelRequested;

    /**
     * Constructs a new {@code Audio452094_PlaylistManager} object.  Default constructor.
     */
    public Audio452094_PlaylistManager() {
        // IntentService uses this name for its worker thread. onHandleIntent() runs there, while
        // onStartCommand() runs on the main thread.
        super("Audio452094_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The persisted status read by getStatus()
        // keeps its last value until setStatus() runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the status last saved by an {@code Audio452094_PlaylistManager}.
     *
     * @param context the 'environment' the application currently pertains to
     * @return the saved status, or {@link PlaylistStatus#UNKNOWN} if none was saved
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // This reads the persisted value, so it works with no running service. It reports the last
        // stored state even if that job has stopped.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match setStatus(), or this always returns
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valnetia.suaraheroml.Audio452094.PlaylistManager", Context.MODE_PRIVATE);

        // The stored text must name an existing PlaylistStatus constant, because valueOf() throws
        // IllegalArgumentException otherwise. Renaming a constant breaks statuses that are already
        // stored.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the common prefix of the "action" strings used by this
     * {@code Audio452094_PlaylistManager}.
     *
     * @return the common prefix of the "action" strings used by this
     * {@code Audio452094_PlaylistManager}
     */
    public static String getActionPrefix() {
        // Both the "action." and "broadcast." constants start with this prefix, so it matches
        // every action this service sends or receives.
        return "com.valnetia.suaraheroml.Audio452094.PlaylistManager.";
    }

    /**
     * Sets the 'current' playlist.
     *
     * @param playlist the 'current' playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static so the playlist outlives each service instance. An IntentService
        // stops once its queue is empty, and a new instance may handle the next intent.
        Audio452094_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the 'current' playlist.
     *
     * @return the 'current' playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio452094_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns an {@link Intent} configured to load a playlist.
     *
     * @param context the {@link Context} the application currently pertains to
     * @param filename the name of the playlist to load
     * @return an {@link Intent} configured to load the named playlist
     */
    static Intent loadIntent(final Context context, String filename) {
        // The explicit component sends this only to this service. The action selects the load
        // branch in onHandleIntent().
        Intent intent = new Intent(Audio452094_PlaylistManager.action_load, null,
                context, Audio452094_PlaylistManager.class);

        intent.putExtra(Audio452094_PlaylistManager.extra_filename,
                filename);

        // A maximum age of 0 disables the age check
        intent.putExtra(Audio452094_PlaylistManager.extra_max_age_millisecs,
                0L);

        return intent;
    }

    /**
     * Returns true iff the application instance associated with the specified context
     * is currently expanding a playlist.
     *
     * @param context the current context
     * @return true iff the application instance associated with the specified context
     * is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status, so it stays EXPANDING until the next setStatus() call
        // replaces it.
        return Audio452094_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the application instance associated with the specified context is
     * currently loading or expanding.
     *
     * @param context the current context
     * @return true iff the application instance associated with the specified context
     * is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Audio452094_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the application instance associated with the specified context is
     * currently saving or expanding.
     *
     * @param context the current context
     * @return true iff the application instance associated with the specified context is
     * currently saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Audio452094_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the {@link Context} when the service is created.  Obtains the
     * {@link LocalBroadcastManager} used for broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance. onCreate() runs before any onHandleIntent(),
        // so it is set by then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the {@link Context} when the service is destroyed.  Stops any running
     * load or expansion.
     */
    @Override
    public void onDestroy() {
        // If we aren't saving
        if (this.status != PlaylistStatus.SAVING) {
            // And if we're running our store
            if (this.store != null &&
                    (this.store.isRunning() || this.store.isPending())) {
                // Stop it
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // If we're expanding
        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            // Terminate it
            this.expander.cancel();
        }

        // The store and expander are flagged before the worker looper is shut down by the
        // superclass. A save in progress (status SAVING) is left running.
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent The value passed to <code>startService(Intent)</code>
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing: no status change and no broadcast.
        if (intent != null) {
            String backgroundJobAction = intent.getAction();

            if (Audio452094_PlaylistManager.action_load.equals(backgroundJobAction)) {
                // Signal loading
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from the file specified in the intent
                final String filename = intent.getStringExtra(
                        Audio452094_PlaylistManager.extra_filename);
                // loadIntent() always passes 0, so its loads skip the age check. Only intents
                // without this extra get the one-day default.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        Audio452094_PlaylistManager.extra_max_age_millisecs,
                        Audio452094_PlaylistManager.maxDefaultPlaylistAgeMilliSecs);

                // A null filename and an empty filename both end in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !("".equals(filename))) {
                    // Attempt to load the persistent version of the playlist
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading returns, so it wins even over a
                    // playlist that did load. The current playlist is then left unchanged.
                    if (this.cancelRequested ||
                            (this.store != null && this.store.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // Set our status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast what just happened
                        this.broadcastError(filename, null);

                        return;
                    }

                    // The current playlist is replaced before broadcasting, so receivers calling
                    // getCurrentPlaylist() see the new one.
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(
                                Audio452094_PlaylistManager.broadcast_playlist_loaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current Playlist to our loaded one
                        Audio452094_PlaylistManager.currentPlaylist = loadedPlaylist;

                        // Broadcast the loaded Playlist
                        broadcast.putExtra(Audio452094_PlaylistManager.extra_filename,
                                filename);
                        broadcast.putExtra(Audio452094_PlaylistManager.extra_playlist_id,
                                loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } // end if we loaded a Playlist
                    else {
                        // The status extra is the reason loadPlaylist() left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();

                        broadcast.setAction(
                                Audio452094_PlaylistManager.broadcast_playlist_not_loaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Broadcast that no Playlist was loaded
                        broadcast.putExtra(Audio452094_PlaylistManager.extra_status,
                                this.status.name());
                        broadcast.putExtra(Audio452094_PlaylistManager.extra_filename,
                                filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // We have no filename to use
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } // end if ACTION_LOAD
            else if (Audio452094_PlaylistManager.action_expand.equals(backgroundJobAction)) {
                // Signal expansion
                setStatus(PlaylistStatus.EXPANDING);

                // First, retrieve the current Playlist
                if (Audio452094_PlaylistManager.currentPlaylist != null) {
                    // The id is captured before expansion, so error broadcasts name the playlist
                    // being expanded even after currentPlaylist is replaced.
                    String playlistId = Audio452094_PlaylistManager.currentPlaylist.id;
                    // All four resource ids must be supplied. A missing extra reads as 0, which is
                    // not a valid resource id for getStringArray().
                    int fileNamesResourceId = intent.getIntExtra(
                            Audio452094_PlaylistManager.extra_files_resource_id, 0);
                    int titlesResourceId = intent.getIntExtra(
                            Audio452094_PlaylistManager.extra_titles_resource_id, 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            Audio452094_PlaylistManager.extra_descriptions_resource_id, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            Audio452094_PlaylistManager.extra_track_types_resource_id, 0);
                    String filename = intent.getStringExtra(
                            Audio452094_PlaylistManager.extra_filename);
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                Audio452094_PlaylistManager.extra_save_after_expanding, false);
                    }

                    // A cancel that arrives before expansion starts leaves the current playlist
                    // untouched.
                    if (this.cancelRequested) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, Audio452094_PlaylistManager.currentPlaylist.id);
                        return;
                    } else {
                        if (Audio452094_PlaylistManager.currentPlaylist != null) {
                            // Grab a Resources object for the remaining operations
                            Resources resources = this.getResources();
                            
                            if (resources != null) {
                                // Always expand the playlist
                                this.expander = new Playlist.PlaylistExpander(
                                        Audio452094_PlaylistManager.currentPlaylist.id,
                                        Audio452094_PlaylistManager.currentPlaylist.title);

                                // Obtain the tracks from the string-array resources
                                String[] fullFileNames = resources.getStringArray(
                                        fileNamesResourceId);
                                String[] titles = resources.getStringArray(
                                        titlesResourceId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResourceId);

                                // Copy the shared information from the current playlist to the
                                // PlaylistExpander
                                this.expander.author =
                                        Audio452094_PlaylistManager.currentPlaylist.author;
                                this.expander.date =
                                        Audio452094_PlaylistManager.currentPlaylist.date;
                                this.expander.description =
                                        Audio452094_PlaylistManager.currentPlaylist.description;
                                this.expander.license =
                                        Audio452094_PlaylistManager.currentPlaylist.license;

                                // Expand and return the Playlist
                                playlist = this.expander.expand(fullFileNames, titles,
                                        descriptions, trackTypes).build();
                            } // end if resources != null
                        } // end if we have a Playlist from which to expand
                    } // end if cancelRequested==false

                    // cancel() may be called from onStartCommand() or onDestroy() on another
                    // thread while expand() runs. Any playlist built by then is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    // If we have an expanded playlist we can continue
                    if (playlist != null) {
                        Intent broadcast;

                        // Signal success
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the service of the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        broadcast = new Intent();
                        broadcast.setAction(
                                Audio452094_PlaylistManager.broadcast_playlist_expanded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is replaced before broadcasting, so receivers that read
                        // getCurrentPlaylist() get the expanded playlist.
                        Audio452094_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(Audio452094_PlaylistManager.extra_playlist_id,
                                playlist.id);

                        this.broadcastManager.sendBroadcast(broadcast);

                        // Saving happens after the EXPANDED broadcast, so receivers see the
                        // expanded event before the saved or error event.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // If the playlist was not expanded then signal the error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // If there is no current Playlist then signal the error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // No playlist exists, so the error carries neither a filename nor a playlist
                    // id.
                    broadcastError(null, null);
                }
            }
            else if (Audio452094_PlaylistManager.action_save.equals(backgroundJobAction)) {
                // savePlaylist() sets SAVING again. A null current playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to the file specified in the intent
                savePlaylist(Audio452094_PlaylistManager.currentPlaylist, intent.getStringExtra(
                        Audio452094_PlaylistManager.extra_filename));
            }
            else if (Audio452094_PlaylistManager.action_cancel.equals(backgroundJobAction)) {
                // NOTE:  We handle the action_cancel action in onStartCommand()
            }
        } // end if intent != null
    } // end onHandleIntent()

    /**
     * Called by the {@link Context} when the service starts with the specified startId.
     * Handles a cancel request before the intent is queued.
     *
     * @param intent Calling intent
     * @param flags Should always be 0, or (start flags) START_FLAG_REDELIVERY,
     * START_FLAG_RETRY
     * @param startId A unique integer representing this specific request to start
     *
     * @return the value returned by {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here on the main thread, not queued behind the running job. Only
            // this way can it reach a load or expansion already in progress on the worker thread.
            if (Audio452094_PlaylistManager.action_cancel.equals(action)) {
                // Cancel our operation

                // Inform the onHandleIntent() method that the user has
                // requested the operation be cancelled
                this.cancelRequested = true;

                // The loader's state is written directly. The load and expansion loops must notice
                // the flag themselves, since nothing interrupts them.
                if (this.store != null) {
                    // Stop the loading
                    this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    // Stop the expansion
                    this.expander.cancel();
                }

                // Stop this IntentService
                this.stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the specified filename.  If the named file exists and is
     * no more than {@code maxAge} milliseconds old, then this {@code Audio452094_PlaylistManager}
     * attempts to load it.  The loaded playlist is returned on success; {@code null} is
     * returned on failure.
     *
     * @param filename the filename of the playlist to load
     * @param maxAge the maximum age, in milliseconds, to load the specified playlist file;
     * 0 performs no check of the file's age
     * @return the loaded playlist iff the specified playlist has
     * been successfully loaded; {@code null} if the playlist could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;

        this.store = new Playlist.PlaylistLoader();

        // FileNotFoundException is a subclass of IOException, so its catch must come first.
        // That order keeps NOT_FOUND apart from ERROR_LOADING.
        try {
            // The time is taken before loading, so time spent reading is not counted in the
            // file's age.
            long now = System.currentTimeMillis();
            long age;

            this.store.open(this, filename);

            // A cancelled load returns null without setting a status. The caller decides
            // what to report. A failed one is ERROR_LOADING.
            if (this.store.isCancelled() || this.store.hasFailed()) {
                loadedPlaylist = null;
                if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                age = now - this.store.timestamp;

                // A future timestamp (negative age) also counts as stale. For example, with
                // maxAge 86,400,000 a file saved 25 hours earlier has age 90,000,000 and is
                // STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    loadedPlaylist = null;
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // Return a Playlist that corresponds to the file we
                    // just loaded
                    loadedPlaylist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // Only a fresh, successful load notifies AudioService. Stale or failed
                    // loads do not.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            loadedPlaylist = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            loadedPlaylist = null;
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Saves the specified {@link Playlist} to persistent storage in the named file.
     *
     * @param playlist the {@link Playlist} to save to persistent storage
     * @param filename the filename to use for the saved Playlist
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // Prepare to save the specified Playlist
        if (playlist != null && filename != null && !("".equals(filename))) {
            // SAVING stops onDestroy() from cancelling this store. The store is replaced next, so
            // a later cancel reaches this save rather than an earlier load.
            setStatus(PlaylistStatus.SAVING);

            // Save the specified playlist to disk
            this.store = new Playlist.PlaylistLoader(playlist);

            try {
                this.store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast what just happened
                Intent broadcast = new Intent();
                broadcast.setAction(
                        Audio452094_PlaylistManager.broadcast_playlist_saved);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio452094_PlaylistManager.extra_filename, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                // The error broadcast carries ERROR_SAVING and the filename, but no playlist
                // id.
                this.broadcastError(filename, null);
            }
        } else {
            // We were unable to prepare to save the Playlist since we don't
            // have a Playlist instance or a filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets this {@code Audio452094_PlaylistManager} object's status to {@code status}
     * and saves it to a persistent location.
     *
     * @param status this {@code Audio452094_PlaylistManager} object's status
     */
    private void setStatus(final PlaylistStatus status) {
        // The in-memory status is read by broadcastError(). commit() writes synchronously, so
        // getStatus() sees the new value as soon as this returns.
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the fact that an error has occurred while trying to load, expand or save
     * a playlist.
     *
     * @param filename the filename that was being used when the error occurred, or {@code null}
     * if no filename was relevant
     * @param playlistId the playlistId that was being used when the error occurred, or {@code null}
     * if no playlistId was relevant
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(
                Audio452094_PlaylistManager.broadcast_error);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus() stored last, so every caller sets the status
        // before broadcasting.
        broadcast.putExtra(Audio452094_PlaylistManager.extra_status,
                this.status.name());
        // Null values are left out entirely, so receivers must check whether an extra is present
        // rather than expect null.
        if (filename != null) {
            broadcast.putExtra(Audio452094_PlaylistManager.extra_filename, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio452094_PlaylistManager.extra_playlist_id, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    //
    // Actions performed by this object
    //

    /**
     * Action to load a playlist from the file named in the filename extra of the intent.
     */
    private static final String action_load =
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current Playlist from string-array resources.
     */
    private static final String action_expand =
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current Playlist to persistent storage.
     */
    private static final String action_save =
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.SAVE";

    /** Action to cancel a playlist load/expand */
    private static final String action_cancel =
            "com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.CANCEL";
}
