/*
 * Shows a playlist of audio tracks with player controls and drives two bound services:
 * AudioService for playback and AudioCacheService for locally stored copies. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio452104_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver, which updates
 * the seek bar, title, play/pause buttons and pause blink. onStart binds both services and
 * registers the receivers, and onStop unbinds and unregisters them, so service callbacks and
 * broadcasts are handled only between those two calls. CacheSyncTask reconciles cache entries with
 * files on storage and with the service's state, while shuffle and repeat modes live in shared
 * preferences and are read back through getShuffleMode and getRepeatMode. Context menu actions run
 * the ringtone permission flow, fetch track info into dialogs, share text and manage downloads.
 */
package com.valnetia.suaraheroml;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu all
 * receive events from views created here and in refreshPlaylistView.
 */
public class Audio452104 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with R.string.no_track to decide whether the title may be replaced, and it is
     * saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Background colour from the latest toolbar swatch other than -1, applied to the music
     * controls in onToolbarSwatchReady.
     */
    private int swatchColor;


    /**
     * Background pass over the playlist that brings cache entries in line with the files on
     * storage and with what the audio service is playing. Its Boolean result tells onPostExecute
     * whether the list rows need redrawing. startCacheSync sets the activity field before execute
     * and replaces any pass still running.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * service fields through it from the worker thread.
         */
        Audio452104 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // This local copy serves only the null check; the loops below read activity.playlist
            // again on each access.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // pass returns false so no redraw happens.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Storage and download permission are read once per pass, so a change during the
                // loop takes effect on the next sync.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With the audio service bound, the pass also writes the current track's playback
                // state; without it (the else branch) only downloaded flags and DOWNLOADED states
                // are corrected.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is used for
                    // comparison, and every current-track check below is additionally guarded by
                    // playingThisPlaylist.
                    boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingThisPlaylist)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, which startCacheSync and
                    // onStop do, so a half-finished pass never triggers a redraw.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingItem);

                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A flag marked downloaded must still have its file; if storage is
                                // unavailable or the file is gone, the flag is cleared. For
                                // example, a deleted file with downloaded=true becomes
                                // downloaded=false and changed=true.
                                if (cacheItem.downloaded)
                                {
                                    boolean isLocal = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (!isLocal)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isLocal = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (isLocal)
                                    {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The decisions below use the state held by cacheItem as fetched
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the row is left as it is.
                            if (playingThisPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Skipping here also skips changed = true, so a stopped or
                                        // preparing service does not cause a redraw for this row.
                                        continue;
                                    }
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service no playback state is known, so only file-presence
                    // corrections are made.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;

                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded)
                                {
                                    boolean isLocal = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (isLocal)
                                    {
                                        // Downloaded and the file is still present: nothing to
                                        // change for this row.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                }
                                else
                                {
                                    // Entries that are neither flagged downloaded nor in state
                                    // DOWNLOADED need no storage check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean isLocal = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (isLocal)
                                    {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after either correction above, so any row touched in
                                // this branch triggers a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled pass may have seen a playlist that has since been replaced, so its
            // result is dropped.
            if (!isCancelled())
            {
                // The whole list is redrawn because the pass does not record which rows changed.
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and expansion errors end the refresh
     * spinner. Registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service counts as following this screen when it has no playlist or one with
                // the same id; only then is the new playlist object handed to it below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // Modes are read from preferences before the swap, so the user's shuffle and
                // repeat choices override whatever the loaded copy carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static holder, not through the intent.
                Playlist newPlaylist = Audio452104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistView, so the service and the
                    // adapter see the same object and any auto-play in refreshPlaylistView uses
                    // the carried-over current index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // With the new playlist in place the controls are redrawn, and a paused track
                    // of this playlist starts blinking again.
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startTrackBlink();
                        }
                    }
                }
            }
            else if ("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded from its file is rebuilt from the resource
                // arrays; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // asked the manager to save after expanding, and without redrawing the player
                // controls.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio452104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist was produced, so it never stays up
                // after an expansion ends.
                hideRefreshSpinner();
            }
            else if ("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the
                // screen, by ending the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service plays a playlist with another id, so a different screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                // The state extra is the name of an AudioService.PlaybackState constant; valueOf
                // throws for any other text or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTrackBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        // On stop the title is cleared unless it already reads R.string.no_track,
                        // so "no track" stays visible while a finished track's name is removed.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the pause button at once and resets the position display to
                    // 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate and used here without a null check; every state
                // change redraws all rows so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same units as the seek bar maximum, which updatePlayerUi
                // sets from the service's duration.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String durationText = TimeFormatter.format(position);
                    setCurrentTimeText(durationText);
                }
            }
            else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to R.string.no_track; while the service is
                // stopped any other text is shown as an empty title unless the current title is
                // the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; statusText then holds the message, so later
                // checks treat it as a real title.
                String errorMessage = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop; the null checks there prevent double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first visible row and to scroll to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null before the menu exists or when refresh is removed; the
     * spinner methods swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; such
     * a playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is started once both the playlist and the service are ready; each
     * auto-play path clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retained;

    /**
     * The trackInfo fields hold the text shown by the track info dialog; they are filled by
     * fillTrackInfo, saved in onSaveInstanceState and restored in onCreate so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it,
     * and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;

    /**
     * A stream uri for which hasNewHtml returns false, so its info dialog shows an empty status
     * instead of fetching again. volatile makes writes from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use is guarded by a null check or
     * by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The single cache sync in flight; startCacheSync cancels it before starting another and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * App name resource used in share text when nothing else is available; looked up once in
     * onCreate.
     */
    int defaultResId = -1;

    /**
     * Together with pendingType, the row waiting for a permission or settings result; -1 means no
     * request is pending.
     */
    private int pendingPosition = -1;
    /**
     * One Toast is reused, so a new mode message replaces the one still showing.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyToolbarTheme replaces both from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each flag enables one context menu entry and is checked again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * audioBinding is true from bindService until onStop; audioBound is true from
     * onServiceConnected. onStart binds only when both are false.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * Visibility the blinker applies next; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on that thread's looper and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, or -1. Consumed, that is reset to -1, once a
     * track is started for it.
     */
    private int autoPlayTrack = -1;

    /**
     * Before Android M there is no runtime write-settings check, so the permission is treated as
     * held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used to offer and allow the phone ringtone only on devices with telephony. A missing
     * TelephonyManager counts as having a phone; PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager systemService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (systemService == null)
        {
            return true;
        }
        return systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view becomes a ProgressBar and no deferral is
     * needed; without it, startProgressWhenReady stays true so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void showRefreshSpinner()
    {
        boolean showSpinner = true;
        if (refreshItem != null)
        {
            showSpinner = false;
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
        startProgressWhenReady = showSpinner;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request, so a recreated menu does not
     * show a spinner again.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Matches by playlist id rather than object identity, so a reloaded copy of the same list
     * still counts as playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Blinking signals a paused track; stopTrackBlink ends it.
     */
    private void startTrackBlink()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    private void stopTrackBlink()
    {
        // The blinker may have left the time text invisible mid-cycle, so after stopping it the
        // view is made visible again.
        if (progressBlinker != null)
        {
            if (currentTimeView != null)
            {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The seek bar is looked up again when onStop has dropped the reference.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators reflect the stored modes, not the playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Checks that a cached file name points to a file that still exists on storage.
    private boolean hasCachedFile(String fileName)
    {
        // A null or empty name, or no bound cache service, counts as missing without touching
        // storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Redraws the player controls from the service. When the service plays this playlist the seek
     * bar is enabled and filled from its position and duration; otherwise every control is reset
     * to the no-track state.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is the service's duration, in the units the position broadcasts
                    // also use.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is cached yet or
                    // the current text is the no-track text, so an error message or a
                    // stopped-state blank is not overwritten here.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    else
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }

                    String timeText;
                    int pos = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar and text then show zero.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        timeText = TimeFormatter.format(totalDuration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // The updater reposts itself every 1000 ms while playing, so one post here
                    // keeps the bar moving until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each redraw. Only user drags seek, and only while
                // this playlist plays; the time text follows the drag whenever the service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
                    {
                        if (byUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows pause while the service is playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reached when the service is unbound or plays another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause is shown only when requested and this playlist is the one playing; play and pause are
     * always set to opposite visibilities.
     */
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        boolean showPause;
        if (showPauseButton)
        {
            showPause = isPlayingThisPlaylist();
        }
        else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for the uri remembered in lastBadHtml; onPrepareDialog skips the
     * metadata fetch when it is false.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the fields that onPrepareDialog shows. The empty StreamStatus is recognised by
     * reference. Artist, album and year are always cleared, so their dialog rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus trackInfo)
    {
        String shoutcast;
        if (trackInfo != null && trackInfo != StreamStatus.empty())
        {
            String sep = System.getProperty("line.separator");

            String title = trackInfo.getSongTitle();
            // A song title from the stream is added after a blank line, for example "Radio" then
            // two separators and "Song"; without one the item title stands alone.
            if (title.length() > 0)
            {
                trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online, zero as offline; the following lines add listener
            // counts and bitrate, each on its own line.
            if (trackInfo.status != 0)
            {
                sb.append(getString(R.string.metadata_status_online));
            }
            else
            {
                sb.append(getString(R.string.metadata_status_offline));
            }
            sb.append(sep);
            sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The tag lookup's helpers call these while they swap the progress dialog for the
     * track info dialog. A finished lookup is no longer pending, and the dialog opens scrolled to
     * the top, as in showTrackInfo.
     */
    void clearPendingTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills the dialog's views from the fields.
     */
    void refreshTrackInfoDisplay()
    {
    }

    /**
     * Clears the lookup state at once and posts the dialog swap to the handler, so the swap runs
     * on the activity's thread after the current work, including after onPrepareDialog of the
     * progress dialog when the lookup is skipped there.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed first so it is not recreated with the
                    // activity.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    // Every newly shown info dialog starts scrolled to the top; only a restored
                    // one uses the saved offset.
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the views only while this flag is set; the dialog's OK
                    // and cancel listeners clear it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    String uri = item.uri;
                    hasNewHtml(uri);
                }
            });
        }
    }

    /**
     * Moves the seek bar and time text from the service position and reposts itself after 1000 ms
     * while the service is playing; it stops once playback stops, and updatePlayerUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // An unknown position (-1) is passed to the bar and shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row in the activity's own preferences for refreshPlaylistView
     * to scroll back to, plus the player state name and current index. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        int listIndex;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, for example while the
            // list is empty; 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt(EXTRA_LISTINDEX, listIndex);
                    if (playlist != null)
                    {
                        edit.putString(EXTRA_PLAYERSTATE, playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        edit.putInt(EXTRA_CURRENT_TRACK, currentIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, stores it
     * under "PLAYLIST_MODE" and optionally shows a toast. The menu passes null text, so only the
     * indicator button shows toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist still refers to the screen's own list.
        Playlist playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle;
                if (this.playlist != null)
                {
                    // The service's list is reshuffled only when its order differs from the
                    // screen's, which was shuffled just above; when both are the same object it is
                    // shuffled once.
                    reshuffle = !playlist.hasSameOrder(this.playlist);
                }
                else
                {
                    reshuffle = true;
                }
                if (reshuffle)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL gets the plain icon in the inactive colour, SHUFFLE the
     * active colour; any other value is handled like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(defaultDrawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it under "REPEAT_MODE" and
     * shows the toast text when present.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Picks the repeat or repeat-one icon and the active or inactive tint for the mode, for
     * example ONE_TRACK gives the repeat-one icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(repeatOneDrawable);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(repeatAllDrawable);
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(defaultDrawable);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences are the source of truth, defaulting to OFF; valueOf throws for a stored name
     * that is not a constant. The chain through the playlist, then the service, then OFF applies
     * only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                AudioService service = this.audioService;
                if (service != null)
                {
                    mode = service.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                AudioService service = this.audioService;
                if (service != null)
                {
                    mode = service.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Second step of setting a ringtone, after write-settings access. The request code is the
     * ringtone type (1, 2 or 3), which onRequestPermissionsResult maps back to a RingtoneManager
     * type. With the storage permission already granted, the sound is set at once and the pending
     * request is cleared.
     */
    private void saveWithPermission(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirmation dialog comes first; OK requests
            // the permission, while cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio452104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package; onActivityResult with REQUEST_WRITE_SETTINGS continues with saveWithPermission.
     */
    private void requestWriteSettings(int requestType, int position)
    {
        pendingType = requestType;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.valnetia.suaraheroml");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks mounted external storage, a valid row, a non-live item and, for phone ringtones,
     * telephony, then hands the item, playlist folder and type to SetRingtoneService. Each failed
     * check shows a long toast and nothing is started.
     */
    private void setAsRingtone(int position, int type)
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A colour of -1 means no swatch colour, so the active colour comes from the toolbar theme's
     * primary text colour when that theme exists, and otherwise keeps its previous value. The
     * inactive colour is the theme's secondary text colour, or the active colour when there is no
     * theme.
     */
    private void applyToolbarTheme(int color)
    {
        if (color != -1)
        {
            activeColor = color;
        }
        else
        {
            int navTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (navTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, navTheme));
                activeColor = color;
            }
        }
        inactiveColor = activeColor;

        int navTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (navTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, navTheme), activeColor);
        }
        // Transport buttons and time texts take the active colour, and both mode indicators the
        // inactive colour until updateShuffleIndicator or updateRepeatIndicator tints them for
        // their mode.
        ImageView view = findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String text)
    {
        // Recorded before the view lookup, so checks against statusText reflect the intended title
        // even while the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452104.PlaylistManager.action.LOAD", null, this, Audio452104_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452104_playlist.json");
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist with the folder, origin, modes and owner, publishes it through the
     * manager's static holder, and asks the manager to expand it from the four resource arrays and
     * save it afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452104_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio452104/playlist_878680_495624_452104";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio452104_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452104_track_files);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452104_track_titles);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452104_track_descriptions);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452104_track_types);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452104_playlist.json");
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, starts a cache sync, scrolls to the
     * row saved by savePlaybackState, and then handles auto-play. Called after each playlist
     * replacement.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452104);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        int listIndex;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            listIndex = pref.getInt(EXTRA_LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; the request is consumed either way. For example, AutoPlayTrack=3 with the
            // service stopped calls playTrackAt(3) and resets the field to -1.
            if (autoPlayTrack >= 0)
            {
                boolean playingFromPlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !playingFromPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    // With no auto-play request this returns before the flag reset, leaving
                    // autoPlayFirst false as it already is.
                    return;
                }
                boolean playingFromPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingFromPlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts the track at index through the service. The item comes from the adapter, so
     * refreshPlaylistView must have attached one; without an item or a service nothing happens
     * beyond setting the current index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
        {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets the next updatePlayerUi take the title from the
            // service instead of keeping the old one.
            trackTitleView = null;

            // If the activity is not yet bound, the same play intent is bound so
            // onServiceConnected redraws the controls; otherwise they are redrawn now.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * The playlist goes through the manager's static holder and only the file name travels in the
     * intent; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452104.PlaylistManager.action.SAVE", null, this, Audio452104_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452104_playlist.json");
        Audio452104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist existing = audioService.getPlaylist();
            if (existing != null)
            {
                // Comparison state is prepared before equals is called.
                Playlist.prepareComparison();
                if (!existing.equals(playlist))
                {
                    // A service playing another playlist is left untouched; only a reload of the
                    // same list takes over.
                    if (!existing.hasSameId(newPlaylist))
                    {
                        return;
                    }

                    int newIndex = existing.getCurrentIndex();
                    // The existing index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, a current track moved from row 4 to row 6 gives
                    // newIndex 6.
                    if (newIndex == -1 || !AudioItem.areSame(existing.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state, so its rows show the same
                // play or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
     * running is replaced.
     */
    private void startCacheSync()
    {
        if (audioCacheService != null && playlist != null)
        {
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getAnalyticsEvent()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connection the service is taken from the binder's reference and the controls are redrawn.
     * A non-empty service playlist with the same id replaces the screen's playlist so both share
     * one object; a missing or empty one receives the screen's playlist. A pending auto-play
     * request is then consumed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            updatePlayerUi();

            // A paused track of this playlist blinks again after reconnecting, for example on
            // return from another screen.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTrackBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServiceList = audioService.getPlaylist();
                if (audioServiceList != null && audioServiceList.size() != 0)
                {
                    if (playlist.hasSameId(audioServiceList))
                    {
                        playlist = audioServiceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track request wins over autoPlayFirst, and both are cleared once a
                // track is started.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * On connection the cache service loads and merges "audio_cache.dat", then switches to this
     * screen's "Audio452104_cache.dat"; this order runs before the first sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchTo("Audio452104_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * True while the cache service is bound; onStop unbinds it only when set.
     */
    private boolean cacheBound;
    private CacheConnectionTask playlistTask;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick shows or hides the current-time text by flipping blinkVisible, producing the pause
     * blink; the text's visibility alternates with every run.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text from the item. For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)". Remote items then get " " plus the uri. Without a title the uri is
     * used, and with neither the text is empty. The result is wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String title = item != null ? item.title : "";
        if (title != null && title.length() > 0)
        {
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (hasAlbum || hasArtist || hasYear)
            {
                title += " (";
                if (hasAlbum)
                {
                    title += item.album;
                    if (hasArtist)
                    {
                        title += ", " + item.artist;
                    }
                    if (hasYear)
                    {
                        title += ", " + item.year;
                    }
                }
                else if (hasArtist)
                {
                    title += item.artist;
                    if (hasYear)
                    {
                        title += ", " + item.year;
                    }
                }
                else if (hasYear)
                {
                    title += item.year;
                }
                title += ")";
            }
            if (item.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
            }
        }
        else
        {
            String path = item != null ? item.uri : "";
            if (path != null && path.length() > 0)
            {
                title = item.uri;
            }
            else
            {
                title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Builds the screen: controls stub, button listeners, list, restored dialog state, the
     * auto-play request and the playlist. A non-expandable playlist is built from resources at
     * once; an expandable one is loaded through the manager, and when the manager is already busy
     * its broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452104_activity_title);

        // The controls are inflated before the button lookups below, which would otherwise find
        // nothing; NO_ID lets the inflated root keep the id from its own layout.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The list is required: recyclerView is used without null checks here and elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultResId == -1)
        {
            defaultResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html" as written
            // there.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was open, which counts as restoring
            // track info.
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title text that was on screen before recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // The manager's busy state decides the path: when it is neither loading nor expanding,
        // this screen starts the work itself.
        if (!Audio452104_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452104_track_types, R.array.Audio452104_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio452104/playlist_878680_495624_452104";
                expander = expander.fromResources(this,
                        R.array.Audio452104_track_files,
                        R.array.Audio452104_track_titles,
                        R.array.Audio452104_track_descriptions,
                        R.array.Audio452104_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
            else
            {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; while
                // track info is showing or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start both flags are computed here; after recreation they come from
                // the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452104_track_types, R.array.Audio452104_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps its spinner visible on the new screen.
            if (Audio452104_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Creates the two track info dialogs. The progress dialog's cancel stops the lookup. The info
     * dialog keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and its OK and cancel listeners clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        // With no lookup running, cancelling leaves the pending item and dialog as
                        // they are.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the fields, or starts the lookup when the progress dialog is
        // shown. Runs each time showDialog is called, including when a dialog is restored after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title;
                        // An empty title falls back to R.string.track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // The artist, album, year, status and description sections follow one pattern:
                    // heading, divider line and text are shown together when the text is non-empty
                    // and hidden together otherwise. fillTrackInfo always clears artist, album and
                    // year.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // on a later pass after the new text has been set; it is restored only
                            // when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Starts the lookup for the pending item: live streams fetch stream metadata
                    // unless the uri is lastBadHtml, assets are read through a file descriptor,
                    // and other items are read from their uri. Each task reports through a
                    // listener that leads to showTrackInfo.
                    final AudioItem targetItem = pendingItem;
                    if (targetItem != null)
                    {
                        if (targetItem.type.isLiveStream())
                        {
                            String location = targetItem.uri;
                            if (hasNewHtml(location))
                            {
                                pendingItem = targetItem;
                                Audio452104_TrackInfoResultListener streamListener = new Audio452104_TrackInfoResultListener(this, targetItem);
                                MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(streamListener);
                                infoTask = shoutcastInfoTask;
                                shoutcastInfoTask.execute(new String[]{location});
                            }
                            else
                            {
                                // A stream uri marked in lastBadHtml is shown at once with empty
                                // status text, without network access.
                                showTrackInfo(targetItem, StreamStatus.empty());
                            }
                        }
                        else
                        {
                            pendingItem = targetItem;
                            Audio452104_TrackInfoReadyCallback listener = new Audio452104_TrackInfoReadyCallback(this, targetItem);
                            if (targetItem.isAsset())
                            {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                                infoTask = assetInfoTask;
                                try
                                {
                                    String path = targetItem.uri;
                                    // Asset paths are relative to the playlist folder when one is
                                    // set, for example "folder/track.mp3". The list is not loaded yet
                                    // when a turned screen shows this again.
                                    String folder = (playlist != null) ? playlist.folder : "Audio452104/playlist_878680_495624_452104";
                                    if (folder != null && !"".equals(folder))
                                    {
                                        path = folder + "/" + path;
                                    }
                                    // openFd throws IOException when the asset cannot be opened as
                                    // a descriptor; the catch clears the lookup state and posts
                                    // the fallback runnable, so the dialog flow still finishes.
                                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Audio452104_TrackInfoFallbackRunnable(this, targetItem));
                                    }
                                }
                            }
                            else
                            {
                                StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                                infoTask = remoteInfoTask;
                                remoteInfoTask.execute(new String[]{targetItem.uri});
                            }
                        }
                    }
                    else
                    {
                        // No pending item: the progress dialog is removed on a later pass and an
                        // error toast is shown.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio452104.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;
                }
        }
    }

    /**
     * Request code awaiting a permission or settings result (1, 2 or 3), or -1 when none.
     */
    private int pendingType = -1;

    /**
     * Inflates the options menu, keeps share as an always-visible action or removes it, and keeps
     * the refresh item only when needRefreshAction is set. A spinner requested before the menu
     * existed is started here through refreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its result does not reach a destroyed screen, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio452104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds both services unless the audio binding is already done or in progress; the cache
     * binding shares the same guard. Registers the three receivers only when their fields are
     * null, then redraws the controls from whatever state is available.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
            // the service if needed; onServiceConnected follows asynchronously.
            Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnetia.suaraheroml.Audio452104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: the blink stops, an expandable playlist is saved unless the manager is
     * already saving or expanding, the sync is cancelled, both services are unbound and the
     * receivers unregistered. Cached view references are dropped, and lookups run again after the
     * next onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The pause blink ends with the screen; onServiceConnected starts it again.
        stopTrackBlink();
        if (playlistExpandable && !Audio452104_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // audioBinding covers a bind that has not connected yet, so that binding is released as
        // well.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's last status: EXPANDED
     * triggers a new expansion, SAVED a reload accepting a file up to 24 hours old, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio452104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 means none, so the controls background keeps its colour; the icon colour is
     * applied either way, with -1 falling back to theme colours in applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int iconColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The info dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can return to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens: SEQUENTIAL
     * checks shuffle off, any other mode shuffle on, and OFF is the repeat default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The three request codes double as pendingType values and as permission request codes;
     * REQUEST_WRITE_SETTINGS identifies the settings screen result.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    private static final String EXTRA_PLAYERSTATE = "playerState";
    private static final String EXTRA_LISTINDEX = "listIndex";
    /**
     * Ids passed to showDialog and removeDialog for the two track info dialogs.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by all instances through the static field; isParentReachable asks it about
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the options menu; refresh saves the list position and re-expands the playlist. The
     * shuffle entries leave handled false, so after applying their mode the superclass also sees
     * the item and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        switch (item.getItemId())
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    // The current track's row is scrolled to the top of the list; without a valid
                    // current index a toast is shown.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries take effect only while a playlist exists.
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:

                String whatAmIListeningTo = "";

                // With a prepared service the share text comes from its now-playing text, skipped
                // when it is the no-track text, plus the uri for remote items; otherwise the
                // playlist's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        whatAmIListeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (whatAmIListeningTo.length() > 0)
                        {
                            whatAmIListeningTo += " ";
                        }
                        whatAmIListeningTo += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        String desc = describeItem(audioItem);
                        whatAmIListeningTo = desc;
                    }
                }
                // With nothing to describe, the app name is shared instead.
                if (whatAmIListeningTo.length() == 0)
                {
                    whatAmIListeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, whatAmIListeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as a service action so the service itself changes state and broadcasts
            // it.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * After the system write-settings screen, a still-pending request continues to the storage
     * permission step only if access was granted; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingPosition != -1)
                    {
                        saveWithPermission(pendingType, pendingPosition);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the sound when the first
     * result is granted. The pending request is cleared afterwards in every case, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts the current
     * index, or 0 without a playlist. Pause and stop are sent to the service as actions.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While this playlist plays, previous and next are sent to the service; otherwise
                // only the playlist's current index moves and the rows are redrawn, without
                // starting playback.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist)
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist)
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, which the adapter may report for rows no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the item id carries the row position and the group id the action, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled)
                {
                    if (hasPhoneService())
                    {
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The row position travels as the item id; -1 belongs to no row and goes to the
        // superclass.
        int position = menuItem.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        switch (menuItem.getGroupId())
        {
            // The item is stored as pending before showDialog, because onPrepareDialog reads
            // pendingItem to start the lookup.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The three sound types share a path: write-settings access first, then the storage
            // permission, then setAsRingtone.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = describeItem(audioItem);
                            String whatAmIListeningTo = shareText;
                            if (whatAmIListeningTo.length() == 0)
                            {
                                whatAmIListeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, whatAmIListeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards: a PLAY intent with the row index,
            // playlist id and a PendingIntent that reloads the playlist file is wrapped in a
            // PendingIntent for the download to use. Live streams and items that are not
            // downloadable are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate
                        // instead of matching an earlier one with the same code.
                        int requestId = IdGenerator.next();

                        Playlist myPlaylist = playlist;
                        String myTitle = item.title;
                        Intent serviceIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                        if (myPlaylist != null)
                        {
                            serviceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        serviceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452104_PlaylistManager.getActionPrefix());
                        if (myTitle != null && !myTitle.isEmpty())
                        {
                            serviceIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", myTitle);
                        }

                        Intent playlistServiceIntent = Audio452104_PlaylistManager.createLoadIntent(this, "Audio452104_playlist.json");
                        serviceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistServiceIntent, 0));
                        PendingIntent successIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (successIntent != null)
                        {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD action carries the uri, autoplay and the
                            // success intent to the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, successIntent);
                            }
                            else
                            {
                                serviceIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", successIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, through the bound service or a DOWNLOAD action with
            // autoplay false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", item.uri);
                            intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Viewing and playing a row both start it, like a row click.
            case MENU_GROUP_VIEW_ITEM:
            case MENU_GROUP_PLAY_ITEM:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only to the row that is the service's current track of this
            // playlist.
            case MENU_GROUP_PAUSE_ITEM:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Restart seeks to 0 and clears the stored progress for the current track, or only
            // clears the stored progress for any other row; the rows are redrawn when anything
            // changed.
            case MENU_GROUP_RESTART_ITEM:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE action when
            // it is not bound.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Group ids for context menu entries; onContextItemSelected switches on them, while the item
     * id holds the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_VIEW_ITEM = 14;
    private static final int MENU_GROUP_PLAY_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESTART_ITEM = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
}
