/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, and reports each outcome with LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also in a private SharedPreferences file, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress from any component that
 * has a ContextWrapper. Loading reads a file through Playlist.PlaylistLoader and keeps the result
 * in the static loadedPlaylist. Expanding builds a larger playlist from that one plus four
 * string-array resources, and can go on to save it. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the loader or expander the worker is using.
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

public class Audio452098_PlaylistManager extends IntentService {

    /**
     * The four action values pick the branch in onHandleIntent; CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.CANCEL";

    private static final String PREFS =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager";

    /**
     * Extra keys read from incoming intents; the four *_RES_ID extras hold string-array resource
     * IDs that only ACTION_EXPAND uses.
     */
    private static final String EXTRA_FILENAME =
            "com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS and, when known,
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.valnetia.suaraheroml.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores status.name() in the PREFS file and readStatus reads it
     * back.
     */
    private static final String KEY_STATUS = "STATUS";

    public static String getPrefix() {
        return PREFS + ".";
    }

    /**
     * Mirrors the persisted status for this instance; broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus must run before them. Volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing here clears it, so
     * it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can reach the worker's
     * current loader or expander; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate; every broadcast goes through it, so receivers must be registered in
     * the same process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The most recently loaded or expanded playlist. //
    private static Playlist loadedPlaylist;

    public Audio452098_PlaylistManager() {
        super("Audio452098_PlaylistManager");
    }

    /** Creates an intent that starts the load-playlist action. */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio452098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file; with a positive max age, older files are rejected as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field rather than a local so a CANCEL that arrives during open can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        try {
            final long systemTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled load returns null and leaves the status at whatever the caller set,
            // LOADING for ACTION_LOAD; a failed one is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long ageMillis = systemTime - loader.timestamp;
                // With maxAgeMillis 86400000, a file stamped 1000 ms before systemTime has
                // ageMillis 1000 and is FRESH. One stamped 90000000 ms before is STALE, and a
                // timestamp after systemTime gives a negative age, also STALE. A zero or negative
                // maxAgeMillis accepts any age.
                if ((maxAgeMillis <= 0) || ((ageMillis >=0) && (ageMillis <= maxAgeMillis))) {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation or sends any broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Gets the last-known PlaylistManager status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored string that is not a
                // PlaylistStatus name; setStatus only ever writes status.name(). UNKNOWN comes
                // back when nothing has been stored yet.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /** Gets the last loaded playlist, if any. */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other classes replace the shared playlist that ACTION_EXPAND and ACTION_SAVE read;
     * being static, it is shared by every instance and is kept after onDestroy.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio452098_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Determines if the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Saves the given playlist object to a file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast, without ever passing through SAVING.
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; onDestroy leaves the
            // loader alone while status is SAVING, so a save in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                // An IOException leaves success false, so the status ends at ERROR_SAVING rather
                // than SAVED.
                e.printStackTrace();
            }
        }
        if (success) {
            // Broadcast the success of this save operation. //
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notificationIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null/*playlistId*/);
        }
    }

    /**
     * Determines if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first so broadcastError sees the new value; commit writes
        // synchronously, so once this returns, readStatus in any component already reads the new
        // status.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and the optional filename and playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failure status before calling.
        notificationIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notificationIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when not saving; the expander is cancelled whatever
        // the status.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that leave out the extra get a limit of 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins even when a playlist came back, and
                    // loadedPlaylist then keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null/*playlistId*/);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast this Playlist as loaded. //
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist; // Remember for later.
                        notificationIntent.putExtra(EXTRA_FILENAME, filename);
                        notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    } else /*playlist == null*/ {
                        // Broadcast that no playlist was loaded. //
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notificationIntent.putExtra(EXTRA_STATUS, status.name());
                        notificationIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                } else /*filename is null or empty*/ {
                    // A null or empty filename never reaches loadPlaylist; broadcastError leaves a
                    // null filename out of the intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null/*playlistId*/);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static loadedPlaylist, so a load or a setLoadedPlaylist
                // call must come first; otherwise ERROR_EXPANDING is broadcast with neither
                // filename nor ID.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // Captured before expanding, so error broadcasts carry the source playlist's
                    // ID.
                    final String playlistId = playlist.id;
                    Playlist result = null;
                    // Each resource ID defaults to 0, which is never a valid resource, so
                    // getStringArray throws Resources.NotFoundException when an extra is absent;
                    // callers must send all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag;
                    // savePlaylist itself turns away a null filename.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the cancelled flag is checked before starting; a CANCEL that arrives
                    // during expand is caught afterwards through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*filename*/, playlist.id);
                        return;
                    } else {
                        // Get resources from app context. //
                        final Resources res = getResources();
                        // If getResources returns null, result stays null and the branch below
                        // reports ERROR_EXPANDING.
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Copy this Playlist's basic attributes to the expander. //
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.format = playlist.format;
                            expander.source = playlist.source;
                            expander.version = playlist.version;
                            // Expand the playlist entries and build the expanded playlist. //
                            result = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation takes precedence over a non-null result, so a finished
                    // expansion is dropped when the expander was cancelled.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*filename*/, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the service that the playlist was expanded. //
                        AudioService.onPlaylistExpanded(result);
                        // Broadcast the expanded playlist. //
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService was told about the expanded playlist. From here on,
                        // getLoadedPlaylist returns it too.
                        loadedPlaylist = result; // Remember for later.
                        notificationIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                        // Saving after the broadcast moves the status from EXPANDED through SAVING
                        // to SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else /*result == null*/ {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/*filename*/, playlistId);
                    }
                } else /*loadedPlaylist == null*/ {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*filename*/, null/*playlistId*/);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds, expanded or not; savePlaylist handles a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation occurs in onStartCommand(), not onHandleIntent(). //
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL reaches the loader or expander the worker is using now instead of waiting behind
        // it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs and cancels as well; the CANCEL
                // intent is still passed to super.onStartCommand, and its branch in onHandleIntent
                // is empty.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
