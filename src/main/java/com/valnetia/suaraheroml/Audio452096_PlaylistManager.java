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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio452096_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast shares this prefix, so getActionPrefix() lets receivers match all
     * of them. Extras use EXTRA_PREFIX instead, so extra keys must be built from that one.
     */
    private static final String ACTION_PREFIX = "com.valnetia.suaraheroml.Audio452096.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.valnetia.suaraheroml.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so the playlist outlives each service instance. EXPAND and SAVE read the playlist
     * that an earlier LOAD or setCurrentPlaylist() left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and touch these
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value stored in SharedPreferences; setStatus() keeps the two in step, and
     * broadcasts read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio452096_PlaylistManager() {
        super("Audio452096_PlaylistManager");
    }

    // Helper method to create an Intent to start the Load Task

    /**
     * Creates an Intent to load a Playlist data file.
     *
     * @param context         the context to use to build the Intent
     * @param playlistFilename the filename of the Playlist data file to load
     * @return an appropriately configured Intent that will execute the Load Task
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit component class means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero turns off the age check in loadPlaylist(), so any existing file loads. Without this
        // extra, onHandleIntent() would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the specified playlist data file.
     * <p/>If {@code maxAge} is positive and the file is older than that (or dated in the future),
     * the file is not read.
     *
     * @param filename the filename of the playlist data file to load
     * @param maxAge   the maximum age in milliseconds that the file can be
     * @return a {@link Playlist} object populated with the track data, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        // Kept in the field rather than a local so a CANCEL arriving on the main thread can flag
        // it while open() runs.
        fileTask = new Playlist.PlaylistLoader();
        try {
            // Taken before open(), so the file's age is measured from the start of the request,
            // not after the file I/O.
            long now = System.currentTimeMillis();
            fileTask.open(this, filename);
            // A cancel returns null without setting a status here; the caller checks the cancel
            // flags to decide what to report. A failure is ERROR_LOADING.
            if (fileTask.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (fileTask.isCancelled() || fileTask.hasFailed())
                return null;
            // A negative age means the file timestamp is ahead of the clock, and that counts as
            // stale too. For example, maxAge 86400000 and a file written 25 hours ago gives age
            // 90000000, so the status is STALE.
            long age = now - fileTask.timestamp;
            // If maxAge is non-zero we need to enforce it; if zero then we should just load whatever we have
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Reached only after the age check passes, so a stale file is never read.
            result = fileTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // This catch sits ahead of IOException, its superclass; in the other order NOT_FOUND
            // could never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Checks the supplied {@link ContextWrapper} SharedPreferences for the last saved status
     * of the PlaylistManager.
     *
     * @param context the {@code ContextWrapper} whose SharedPreferences are read
     *
     * @return the stored {@link PlaylistStatus} value, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus(), or a stored status will never
        // be found.
        SharedPreferences prefs = context.getSharedPreferences("com.valnetia.suaraheroml.Audio452096.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the action string prefix associated with this service.
     * <p/>
     * All intent action strings start with this prefix, and it provides
     * a useful way to identify common actions.
     *
     * @return the intent action prefix common to all actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that will be used in various actions that require
     * a {@link Playlist} object instead of an identifying filename string.
     *
     * @param playlist the playlist to use in subsequent actions.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Saves a {@link Playlist} to the specified filename.
     * <p/>This can be used to save a freshly expanded Playlist.
     *
     * @param playlist     the {@code Playlist} object to save
     * @param filename the filename to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or an empty or null filename is reported as ERROR_SAVING without any
        // write being attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy() sees it. onDestroy() does not flag the task
        // while status is SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        try {
            fileTask.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call readStatus() already
            // see it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save() threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status flag and records it to permanent storage.
     *
     * @param status the status flag that indicates the playlist's overall status
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set first, so a broadcast built right after this call carries the new
        // value.
        this.status = status;
        // Also record the status flag in permanent storage so it can be read by readStatus()
        SharedPreferences prefs = getSharedPreferences("com.valnetia.suaraheroml.Audio452096.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a readStatus() call from another component
                // right after sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Constructs and broadcasts a Playlist error {@link Intent}, using the current
     * {@link #status} value as the error type notifier.
     *
     * @param filename   the filename, if any, of the playlist being processed
     * @param playlistId the ID, if any, of the {@code Playlist} being processed
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error kind comes from the status field, so callers must call setStatus() before this
        // method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist that was loaded or expanded by the PlaylistManager,
     * or set through {@link #setCurrentPlaylist(Playlist)}.
     *
     * @return the current {@code Playlist}, or {@code null} if there is none yet
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Checks whether the stored status of the PlaylistManager is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context the {@code ContextWrapper} whose SharedPreferences hold the status
     *
     * @return {@code true} if the stored status is {@link PlaylistStatus#EXPANDING},
     * {@code false} otherwise
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the stored status of the PlaylistManager is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context the {@code ContextWrapper} whose SharedPreferences hold the status
     *
     * @return {@code true} if the stored status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING},
     * {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the stored status of the PlaylistManager is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context the {@code ContextWrapper} whose SharedPreferences hold the status
     *
     * @return {@code true} if the stored status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING},
     * {@code false} otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so they stay within the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never flagged as cancelled here.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expandTask != null && (expandTask.isRunning() || expandTask.isFinished()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each action stores a working status first, so isLoadingOrExpanding() and
                // isSavingOrExpanding() report it while this worker runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms, or 24 hours, when the extra is absent.
                // createLoadIntent() always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a CANCEL received mid-load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // NB we don't need the playlist ID here, only the filename
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist just finished loading.
                        // Broadcast an Intent notifying others that this is done
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later EXPAND and SAVE
                        // actions.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // No playlist and no cancel; the status extra carries whichever status was
                        // last set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by an earlier LOAD or setCurrentPlaylist(). With
                // none, the result is ERROR_EXPANDING.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    String playlistId = initialPlaylist.id;

                    // A missing extra gives 0, which getStringArray() rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // Prefixes and cache key are copied from the source playlist so
                            // the expanded playlist keeps the same locations.
                            expandTask.folder = initialPlaylist.folder;
                            expandTask.urlPrefix = initialPlaylist.urlPrefix;
                            expandTask.nameSuffix = initialPlaylist.nameSuffix;
                            expandTask.cacheKey = initialPlaylist.cacheKey;
                            playlist = expandTask.expand(files, titles, descriptions, types).build();
                        } else
                            playlist = null;
                    }
                    // A cancelled expand is reported as cancelled even if build() returned a
                    // playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Playlist just finished expanding.
                        // Broadcast an Intent notifying others that this is done
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later SAVE
                        // writes it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist() sets SAVING again; with no current playlist, it reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread. onHandleIntent() runs intents one at a
            // time, so a cancel handled there would only run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf() ends the service, and onDestroy() then flags any running tasks again.
                stopSelf();
            }
        }
        // The intent is still queued, CANCEL included, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
