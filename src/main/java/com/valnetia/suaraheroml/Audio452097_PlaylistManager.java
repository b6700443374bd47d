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
 * This is a service that executes long-running playlist operations (namely,
 * loading, saving, and expanding) in the background.
 */
public class Audio452097_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX, which lacks the
     * Audio452097 segment. Receivers must match these exact strings.
     */
    private static final String ACTION_PREFIX = "com.valnetia.suaraheroml.Audio452097.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.valnetia.suaraheroml.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, so it is volatile.
     * Once true, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader used by the current load or save operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander used by the current expand operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Status of the most recent operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name labels the worker thread. The public no-argument constructor lets the system create
     * the service.
     */
    public Audio452097_PlaylistManager() {
        super("Audio452097_PlaylistManager");
    }

    /**
     * Builds an Intent that loads a playlist asynchronously.
     *
     * @param context  the current application context.
     * @param filename the name of the file to load the playlist from.
     * @return an {@link Intent} that will load a playlist asynchronously.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so this intent accepts a stored playlist
        // of any age. The one-day default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * This is the function that does the actual work. Tries to load a playlist
     * from a file. If an error occurs, the status is set accordingly. Sets
     * {@link #loader} as a side effect.
     *
     * @param filename     the name of the file to load the playlist from.
     * @param maxAgeMillis the maximum age of the playlist to load, in
     *                     milliseconds. If the stored copy of the playlist is
     *                     older than this, {@link PlaylistStatus#STALE} will be
     *                     set. If not positive, disables the feature.
     * @return the loaded {@link com.valnetia.suaraheroml.Playlist} object, or
     * null if an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is set before the blocking read, so a cancel in onStartCommand can reach this
        // loader while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            // Read the playlist
            long currentTime = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancellation no status is set here, so it stays LOADING and null is
            // returned; a failure is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a timestamp 90,000,000 ms old with the one-day limit of 86,400,000
                // ms gives STALE. A negative age, meaning a timestamp after the start time, is
                // also STALE.
                long playlistAge = currentTime - loader.timestamp;
                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else {
                    // Playlist is readable
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This must stay ahead of the IOException catch because it is a subclass of
            // IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the last status stored in the preferences.
     *
     * @param context the current application context.
     * @return the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match setStatus, or this always returns UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valnetia.suaraheroml.Audio452097.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            String statusName = "STATUS";
            if (preferences.contains(statusName))
                result = PlaylistStatus.valueOf(preferences.getString(
                        statusName, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This is static, so it is shared by every service instance and caller. Load and expand both
     * replace it.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio452097_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Performs the save of a {@link com.valnetia.suaraheroml.Playlist} to a file.
     *
     * @param playlist its argument is the {@link com.valnetia.suaraheroml.Playlist} that is to be
     *                 saved.
     * @param filename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify any receivers about the successful save
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached for rejected arguments and for a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist status and saves it in the preferences.
     *
     * @param newStatus the new playlist status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.valnetia.suaraheroml.Audio452097.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * This is called when an error has occurred during an action within
     * PlaylistManager.
     *
     * @param filename   The name of the file being acted upon when the error occurred.
     *                   If non-null, an EXTRA_FILENAME is included in the broadcast Intent.
     * @param playlistId ID of the playlist being acted upon when the error occurred.
     *                   If non-null, an EXTRA_PLAYLIST_ID is included in the broadcast
     *                   Intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers set the status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(
                    EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This is null until onCreate. Every broadcast is sent after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the playlist that was most recently loaded or expanded by this class.
     *
     * @return the most recently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Tells whether the loader is expanding a file or not.
     *
     * @param context the current application context.
     * @return true if it is expanding, false if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last value written by setStatus, not whether a worker is actually
        // running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the loader is currently loading a playlist, or expanding one.
     *
     * @param context the current application context.
     * @return true if it is loading OR expanding, false if neither are happening.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the loader is currently saving a playlist, or expanding one.
     *
     * @param context the current application context.
     * @return true if it is saving OR expanding, false if neither are happening.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the status is SAVING, so a write in progress is left to finish. Only reads
        // and other writes are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This is the implementation of onHandleIntent that deals with all the
     * known actions.
     *
     * @param intent The Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach this method one at a time, in arrival order, on the worker thread.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a cancelled request is reported
                    // as an error even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Notify any receivers that the playlist was
                            // successfully loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand. Without one, it
                // ends in ERROR_EXPANDING.
                final Playlist rawPlaylist = getLoadedPlaylist();
                if (rawPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String rawPlaylistId = rawPlaylist.id;
                    // Missing extras give ID 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    rawPlaylist.id, rawPlaylist.title);
                            String[] itemFiles = res
                                    .getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            // Metadata is copied onto the expander before expanding, so
                            // the built playlist keeps the raw playlist's details.
                            expander.description = rawPlaylist.description;
                            expander.category = rawPlaylist.category;
                            expander.author = rawPlaylist.author;
                            expander.imageUrl = rawPlaylist.imageUrl;
                            expandedPlaylist = expander.expand(itemFiles, titles,
                                    descriptions, trackTypes).build();
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    }
                    // A cancelled expander takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which also replaces
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify any receivers that the playlist was
                        // successfully expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a later ACTION_SAVE writes the expanded playlist.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request immediately, before it is queued for
     * onHandleIntent: marks the service as cancelled, stops any running
     * loader or expander and stops the service.
     *
     * @param intent  The Intent to handle. A null value is ignored.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this start request.
     * @return the result of the base implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is busy. The queued copy does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service runs onDestroy, which also cancels work and drops intents
                // still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
