/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any component. The last loaded or expanded Playlist
 * sits in a static field that EXPAND and SAVE act on, so a LOAD or setCurrentPlaylist has to come
 * before them. A CANCEL intent is caught in onStartCommand on the calling thread, which flags the
 * service, the loader and the expander that the worker checks.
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

public class Audio452090_PlaylistManager extends IntentService
{
  /**
   * Written by onStartCommand and read by the worker thread; volatile makes the write visible
   * across threads.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it is shared by the worker, the static accessors and any other instance of the
   * service.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in
   * loadPlaylist. An intent without that extra gets one day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.LOAD", null, context, Audio452090_PlaylistManager.class);
    intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Opens the file through a new loader, stored in the field so a cancel can reach it. It returns
   * a playlist only when the load was not cancelled, did not fail and is not stale, and returns
   * null otherwise. Every outcome except cancellation records a status.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    PlaylistStatus failureStatus;
    try
    {
      // The time is taken before opening, so the time spent reading does not count toward the
      // file's age.
      long now = System.currentTimeMillis();
      this.loader.open(this, filename);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        long age = now - this.loader.timestamp;
        // A positive maxAge rejects files older than it or stamped in the future. For example,
        // with maxAge 86400000 a file stamped two days ago gives STALE and null.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.toPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before the caller broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      // A cancelled loader returns null without changing status; a failed one is ERROR_LOADING.
      if (this.loader.hasFailed())
        updateStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
      // NOT_FOUND instead of ERROR_LOADING.
      failureStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    }
    updateStatus(failureStatus);
    return playlist;
  }

  /**
   * Reads the status last persisted by updateStatus, or UNKNOWN when none is stored. valueOf
   * throws if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valnetia.suaraheroml.Audio452090.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    if (sharedPreferences != null)
    {
      playlistStatus = PlaylistStatus.UNKNOWN;
      if (sharedPreferences.contains("STATUS"))
        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  public Audio452090_PlaylistManager()
  {
    super("Audio452090_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Saves only a non-null playlist with a non-empty filename. Any other case, or an IOException,
   * ends in ERROR_SAVING and an error broadcast; success sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the field first, then persists with the synchronous commit, so static readers see the new
   * status once this returns.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.valnetia.suaraheroml.Audio452090.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", newStatus.name());
    editor.commit();
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return "com.valnetia.suaraheroml.Audio452090.PlaylistManager.";
  }

  /**
   * The broadcast carries the status as it stands when called, so every caller sets the failure
   * status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcaster is created here, before any onHandleIntent call uses it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a running or pending load or expansion is
    // cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long maxAge = intent.getLongExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;
        Intent notLoadedIntent;
        Intent loadedIntent;
        if ((filename == null) || ("".equals(filename)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAge);
          // An outcome is broadcast only if neither the service flag nor the loader or expander is
          // cancelled; otherwise the result is CANCELLED_LOADING. PLAYLIST_NOT_LOADED carries
          // whatever status loadPlaylist left, such as STALE or NOT_FOUND.
          if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              loadedIntent = new Intent();
              loadedIntent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist see the new one.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(loadedIntent);
            }
            else
            {
              notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
              this.broadcaster.sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          int saveAfterExpanding = 0;
          int filesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
          // A null filename does not equal "", so with the flag set it still asks for a save, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename) && (intent.getBooleanExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist playlist;
          Resources resources;
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            playlist = null;
            return;
          }
          else
          {
            resources = getResources();
            if (resources != null)
            {
              // Kept in the field so onStartCommand or onDestroy can cancel it while it expands.
              // Author, description, category and image are copied from the source playlist.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = source.author;
              playlistExpander.description = source.description;
              playlistExpander.category = source.category;
              playlistExpander.imageUrl = source.imageUrl;
              playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          // Checked after expanding because a cancel may arrive while expand runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // The order is: notify AudioService, replace the current playlist, broadcast, then
            // optionally save the expanded playlist under the request's filename.
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(expandedIntent);
            if (saveAfterExpanding != 0)
            {
              savePlaylist(playlist, filename);
              return;
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current. When there is none, savePlaylist records
        // ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService runs queued intents one at a time on a worker thread, so a CANCEL has to act
    // here to reach a job that is already running. It sets the flag, marks the current loader and
    // expander cancelled, stops the service, and still passes the intent on to super.
    if ((intent != null) && ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
