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
 * IntentService: LOAD, EXPAND and SAVE run one at a time on a worker thread. CANCEL acts at once
 * from onStartCommand on the main thread.
 */
public class Audio452090_PlaylistManager extends IntentService
{
  /**
   * Volatile because the main thread writes these and the worker thread reads them. Once cancelled
   * is set, it stays set for this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static Intent createLoadIntent(Context contextWrapper, String filename)
  {
    Intent intent = new Intent("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.LOAD", null, contextWrapper, Audio452090_PlaylistManager.class);
    intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check; without the extra, the default is 86400000 ms
    // (24 h).
    intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age of the stored playlist. A negative age (timestamp in the future) is also treated
          // as stale.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            updateStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.toPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A cancelled loader returns null without changing status; a failed one is ERROR_LOADING.
        if (this.loader.hasFailed())
          updateStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // Must be caught before IOException, since it is a subclass.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(failureStatus);
    }
    return localPlaylist;
  }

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

  static boolean isExpanding(ContextWrapper paramContext)
  {
    return getStatus(paramContext) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContext)
  {
    PlaylistStatus playlistStatus = getStatus(paramContext);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContext)
  {
    PlaylistStatus playlistStatus = getStatus(paramContext);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  private void savePlaylist(Playlist playlist, String paramString)
  {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast, as does an IOException.
    if ((playlist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        updateStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void updateStatus(PlaylistStatus paramPlaylistStatus)
  {
    // commit() writes synchronously, so a receiver of the following broadcast sees the new status
    // via getStatus.
    this.status = paramPlaylistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.valnetia.suaraheroml.Audio452090.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", paramPlaylistStatus.name());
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

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the in-memory status, so updateStatus must run before this.
    localIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only load work is marked cancelled.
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
      String s = intent.getAction();
      if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.LOAD".equals(s))
      {
        // Persisted before any work so other components can see a load is under way.
        updateStatus(PlaylistStatus.LOADING);
        String s2 = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
        long l = intent.getLongExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;
        Intent intent1;
        Intent intent2;
        if ((s2 == null) || ("".equals(s2)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(s2, null);
        }
        else
        {
          playlist = loadPlaylist(s2, l);
          // Any cancel flag wins, even if a playlist was loaded.
          if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                intent2 = new Intent();
                intent2.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers can read it through getCurrentPlaylist.
                currentPlaylist = playlist;
                intent2.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", s2);
                intent2.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(intent2);
              }
            }
            else
            {
              intent1 = new Intent();
              intent1.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent1.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING or
              // LOADING.
              intent1.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS", this.status.name());
              intent1.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", s2);
              this.broadcaster.sendBroadcast(intent1);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(s2, null);
          }
        }
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.EXPAND".equals(s))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String s1 = source.id;
          int saveAfterExpanding = 0;
          // A missing extra gives id 0, which getStringArray cannot resolve; it throws
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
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
            if (source != null)
            {
              resources = getResources();
              if (resources != null)
              {
                this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                if (this.expander != null)
                {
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
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          // Checked after build, so a cancel during expansion discards the result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, s1);
            return;
          }
          if (playlist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent intent34 = new Intent();
              intent34.setAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent34.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, matching the load path.
              currentPlaylist = playlist;
              intent34.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(intent34);
            }
            if (saveAfterExpanding != 0)
            {
              // Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, filename);
              return;
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, s1);
            return;
          }
        }
        else
        {
          // Nothing to expand; the error carries no playlist id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.SAVE".equals(s))
      {
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.CANCEL".equals(s))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here because onHandleIntent would see CANCEL only after the queued work. It reaches
    // onHandleIntent later as a no-op.
    if ((paramIntent != null) && ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service runs onDestroy, which also cancels a running loader or expander.
      stopSelf();
    }
    // Still calls super, so the CANCEL intent is queued like any other.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
