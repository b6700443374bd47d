/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread,
 * reporting each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * load reads a file through a PlaylistLoader and checks its age, expand builds a new playlist from
 * the current one plus four resource string arrays, and save writes the current playlist back. The
 * static currentPlaylist is the state these steps share, so expand and save act on whatever a
 * previous load, expand or setCurrentPlaylist left there. Each status change is written to private
 * SharedPreferences so the static queries can read it from any context. A cancel intent is caught
 * in onStartCommand on the main thread and flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio452107_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix exposes
     * so receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.";
    private static final String ACTION_LOAD = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use their own namespace, separate from the action names.
     */
    private static final String EXTRA_FILENAME = "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that persists the status, stored under the STATUS key as
     * the enum constant's name.
     */
    private static final String SETTINGS_FILE = "com.valnetia.suaraheroml.Audio452107.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * The Playlist most recently loaded or expanded
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio452107_PlaylistManager() {
        super("Audio452107_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, whereas an intent without this extra
     * falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio452107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens and is young enough; otherwise it returns null
     * and leaves the reason in the status. Example: with maxPlaylistAge 86,400,000 and a file
     * timestamp 90,000,000 ms old, the age exceeds the limit, the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        // Load playlist from file
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            // The clock is read before opening, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();

            playlistLoader.open(this, filename);
            // A cancel leaves the status LOADING for the caller's cancel check to report; a
            // failure is ERROR_LOADING, which its NOT_LOADED broadcast reports.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long loadedPlaylistAge = now - playlistLoader.timestamp;

            // A max age of zero or less accepts any file; otherwise the age must lie between 0 and
            // the limit, so a timestamp in the future (negative age) also counts as stale.
            if ((maxPlaylistAge <= 0)
                    || ((loadedPlaylistAge >= 0) && (loadedPlaylistAge <= maxPlaylistAge))) {
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only about fresh playlists; a stale one is never converted.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND separately from a read failure.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works with no service
     * running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            String stat = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stat);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Invalid input or an IOException leads to ERROR_SAVING and an error broadcast; success leads
     * to SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the save starts so onDestroy leaves this loader running and
        // isSavingOrExpanding reports busy.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because the broadcasts read it; commit writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the error status before
     * calling; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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

    /**
     * These checks read the persisted status, so they can be called from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, which sends
        // all broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on destroy, but a loader that is saving is left
        // to finish; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Update the state to signal the worker we want to
                    // cancel it (it may not react immediately).
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Signal the worker we want to cancel it (it may not react
                // immediately).
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is validated so isLoadingOrExpanding reports busy
            // from the start of the request.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Older than one day counts as stale
            long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
            // A cancel may arrive while the file is loading, so all three cancel signals are
            // checked afterwards; CANCELLED_LOADING then overrides whatever status loadPlaylist
            // set, and a loaded playlist is discarded.
            if (cancelled
                    || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is updated before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Copying the static field to a local keeps this request working on one playlist even
            // if setCurrentPlaylist replaces it meanwhile.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null) {
                String playlistId = playlistToExpand.id;

                // When the intent omits a resource id, it comes back as 0.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving is skipped for an empty filename; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before expansion starts ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources res = getResources();
                    // If no Resources are available, playlist stays null and the request ends as
                    // ERROR_EXPANDING below.
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        // The four arrays are passed together to expand and are read from
                        // the resource ids sent with the intent.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                res.getStringArray(trackTypesResId);
                        // The source playlist's location fields are copied so the expanded
                        // playlist resolves its files and images in the same places.
                        playlistExpander.urlPrefix = playlistToExpand.urlPrefix;
                        playlistExpander.folder = playlistToExpand.folder;
                        playlistExpander.imagesPath = playlistToExpand.imagesPath;
                        playlistExpander.imagesAssetPath = playlistToExpand.imagesAssetPath;

                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // The expander may have been cancelled while expand ran, in which case its result
                // is dropped.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before any broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error, and the final status is SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
            // current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so a cancel takes effect while
     * an earlier request is still running instead of waiting behind it in the queue. The cancel
     * intent still goes to the superclass, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                // Update the state to signal the worker we want to
                // cancel it (it may not react immediately).
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                // Signal the worker we want to cancel it (it may not react
                // immediately).
                playlistExpander.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats the cancel signals for any
            // loader or expander still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
