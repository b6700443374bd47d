/*
 * A background IntentService that loads a saved playlist from a file, expands the current playlist
 * from string-array resources, and saves it, reporting each outcome through local broadcasts.
 * Intents are handled one at a time on the IntentService worker thread in onHandleIntent, which
 * branches on the action. CANCEL is intercepted in onStartCommand on the main thread, so it can
 * flag a loader or expander that is already running. Progress is kept in a status field and
 * mirrored into private SharedPreferences, where the static isLoading, isExpanding and isSaving
 * helpers read it without needing a service instance. The loaded or expanded playlist lives in a
 * static field shared with callers through getCurrentPlaylist and setCurrentPlaylist.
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

public class Audio452101_PlaylistManager
        extends IntentService
{

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below has
     * a manager to send through.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; it is replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Shared with onStartCommand and onDestroy so a cancel from the main thread can mark the
     * loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio452101_PlaylistManager()
    {
        super("Audio452101_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.valnetia.suaraheroml.Audio452101.PlaylistManager.";
    }

    /**
     * Passing 0 as the maximum age turns off the staleness check in loadPlaylist, which applies
     * only when maxAge is positive.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452101.PlaylistManager.action.LOAD", null, context, Audio452101_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it answers with the last committed status even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // Reports true for LOADING and also for EXPANDING.
        PlaylistStatus status = readStatus(context);
        if(status != PlaylistStatus.LOADING)
        {
            if(status == PlaylistStatus.EXPANDING)
                return true;
            else
                return false;
        } else
        {
            return true;
        }
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if(status != PlaylistStatus.SAVING)
        {
            if(status == PlaylistStatus.EXPANDING)
                return true;
            else
                return false;
        } else
        {
            return true;
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancel
     * reported by the loader returns without changing the status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus failure;
        try
        {
            // Captured before the file is opened, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A failed loader records ERROR_LOADING; a cancelled one returns with no status
            // change.
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
                return playlist;
            // Example: with maxAge 60000 and now 100000, a timestamp of 30000 gives age 70000 and
            // is STALE; a timestamp of 120000 gives age -20000 and is also STALE.
            long age = now - loader.timestamp;
            // a positive maximum age rejects saved playlists that are too old or dated in the future
            if(maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation and before it
            // sets currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass; it yields NOT_FOUND so receivers can tell a missing file from a read
            // error.
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failure);
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences name and key that setStatus writes; a missing key leaves
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.valnetia.suaraheroml.Audio452101.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.valnetia.suaraheroml.Audio452101.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path, which an IOException from save falls
                // through to.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first because broadcastError reads it; commit writes synchronously, so
        // the stored status is current before any following broadcast is sent.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.valnetia.suaraheroml.Audio452101.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.suaraheroml.Audio452101.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever failure status the caller set just before this call.
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // destruction does not interrupt a save.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.valnetia.suaraheroml.Audio452101.PlaylistManager.action.LOAD".equals(action))
        {
            // Set before the filename is checked, so isLoading reports true from the start of the
            // request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent; createLoadIntent always supplies
            // 0.
            long maxAge = intent.getLongExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading and overrides even a successful result, which
            // is then dropped with CANCELLED_LOADING; an expander left on this instance by an
            // earlier EXPAND also counts.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(loaded != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.valnetia.suaraheroml.Audio452101.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success; every failure path leaves the previous
                // playlist in place.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.valnetia.suaraheroml.Audio452101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            notLoadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if("com.valnetia.suaraheroml.Audio452101.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from currentPlaylist, so it needs an earlier LOAD or
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            int filesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, and savePlaylist then reports ERROR_SAVING for
            // it.
            if(!"".equals(filename) && intent.getBooleanExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist expanded;
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander takes the id, title and metadata of the current playlist, and
                    // the four resource arrays are passed in a fixed order.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    String files[] = resources.getStringArray(filesResId);
                    String titles[] = resources.getStringArray(titlesResId);
                    String descriptions[] = resources.getStringArray(descriptionsResId);
                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                } else
                {
                    expanded = null;
                }
            }
            // Checked again because onStartCommand can cancel the expander while expand is
            // running.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the expanded playlist; currentPlaylist switches to it just
                // below.
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.valnetia.suaraheroml.Audio452101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.valnetia.suaraheroml.Audio452101.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself; a null currentPlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier request.
        if(intent != null && "com.valnetia.suaraheroml.Audio452101.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // The CANCEL intent is still passed to super below and queued, but onHandleIntent
            // matches no branch for it and does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
