/*
 * Runs a screen that shows one fixed playlist of audio tracks and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloaded copies. onCreate builds the playlist
 * straight from resource arrays, or asks Audio452107_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast that PlaylistManagerReceiver hands to syncServicePlaylist
 * and refreshList. onStart binds both services and registers the receivers, and onStop saves,
 * cancels, unbinds and unregisters in turn, so the playlist, audioService and audioCacheService
 * fields are shared state that may be null between those calls. Row context menus set system
 * sounds after storage and write-settings permission checks, share text, manage downloads and open
 * the track info dialogs 3 (progress) and 2 (details). Shuffle and repeat modes persist in
 * SharedPreferences and are reapplied to every playlist that is loaded or expanded.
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
 * Acts as the click listener for the music control buttons and as the adapter's row click and
 * context menu listener; in both callbacks the row position is used directly as the playlist
 * index.
 */
public class Audio452107 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

     /**
      * REQUEST_NONE in pendingRequestCode and pendingRequestExtra means no system-sound request is
      * waiting; both fields return to it after any permission result, a refused dialog or a
      * finished set.
      */
     private static final int REQUEST_NONE = -1;
     /**
      * Codes 1 to 3 are also the runtime permission request codes passed to requestPermissions, so
      * onRequestPermissionsResult can map each back to a RingtoneManager type; they match context
      * menu groups 1 to 3.
      */
     private static final int REQUEST_SET_RINGTONE = 1;
     private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
     private static final int REQUEST_SET_ALARM_SOUND = 3;
     /**
      * Request code for the system write-settings screen started by
      * requestWriteSettingsPermission; onActivityResult picks up the stored sound request when the
      * user comes back with the permission.
      */
     private static final int REQUEST_WRITE_SETTINGS = 50;
     /**
      * Marks autoPlayTrack as having no track to start; any value of 0 or more is a playlist index
      * to play once the service and playlist are both ready.
      */
     private static final int NO_PLAYLIST_POSITION = -1;
     /**
      * 86,400,000 ms is 24 hours, the maximum age of the saved playlist accepted by loadPlaylist
      * on a normal start or restart; a pending track info lookup uses 0 instead.
      */
     private static final long OFFLINE_MAX_MILLISECS = 86400000L;

     /**
      * Static, so one checker serves every instance of this screen; isParentReachable asks it with
      * the "material" key.
      */
     private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
     private LocalBroadcastManager localBroadcastManager;
     private String statusText;
     private boolean ringtoneMenuEnabled = true;
     private boolean notificationMenuEnabled = true;
     private boolean alarmMenuEnabled = true;
     private boolean shareMenuEnabled = true;
     private boolean shareIconEnabled = true;
     private int toolbarColor;
     /**
      * activeColor and inactiveColor hold a fixed starting value only until applyToolbarTheme,
      * called at the end of onCreate, replaces them with theme or status bar colors.
      */
     private int activeColor = -536870913;
     private int inactiveColor = -536870913;
     /**
      * pendingRequestCode and pendingRequestExtra carry the sound type request and the chosen row
      * position across the permission dialog or the trip to Settings; they are kept only in
      * memory.
      */
     private int pendingRequestCode = REQUEST_NONE;
     private int pendingRequestExtra = REQUEST_NONE;
     /**
      * Created when the activity is constructed, so posted runnables run on that thread's looper;
      * used to move dialog work out of onPrepareDialog and task callbacks.
      */
     private final Handler handler = new Handler();
     /**
      * Records the display rotation found in onCreate; stays -1 when no default display is
      * returned.
      */
     private int displayRotation = -1;
     /**
      * Toggled by the blink runnable after each tick, so it holds the phase the next tick will
      * apply.
      */
     private boolean currentTimeVisible = false;
     /**
      * At most one cache scan is kept here; startCacheSync cancels the old task before storing a
      * new one, and onStop cancels and clears it.
      */
     private PlaylistCacheTask cacheTask;
     /**
      * Filled from the "AutoPlayTrack" intent extra in onCreate and consumed once by refreshList
      * or onServiceConnected, which reset it to NO_PLAYLIST_POSITION.
      */
     private int autoPlayTrack = NO_PLAYLIST_POSITION;
     /**
      * serviceBound turns true in onServiceConnected; serviceBinding is set before bindService so
      * a second onStart does not bind again while the connection is in flight, and onStop clears
      * both.
      */
     private boolean serviceBound = false;
     private boolean serviceBinding = false;
     private AudioService audioService;
     private boolean cacheBound;
     private AudioCacheService audioCacheService;
     private CacheConnectionTask trackLoader;
     private Playlist playlist;
     /**
      * Read from PodcastPreferences on every onStart.
      */
     private PlayerType playerMode = PlayerType.STREAM;
     /**
      * Kept between calls so showToast reuses one Toast and swaps its text instead of creating a
      * new Toast per message.
      */
     private Toast toast = null;
     protected RecyclerView recyclerView;
     protected LinearLayoutManager layoutManager;
     /**
      * -1 means the app name resource has not been looked up yet; onCreate resolves it once
      * through AppInfo and the share actions pass it back to AppInfo.getAppName.
      */
     int appNameResId = -1;
     /**
      * True while track info dialog 2 is open; it is saved in the instance state, and onCreate
      * treats a saved true as a pending lookup, which forces a fresh playlist load.
      */
     boolean showingTrackInfo;
     /**
      * Each tick flips the current time between visible and invisible. resetBlink does not reset
      * currentTimeVisible, so a restart keeps the previous phase.
      */
     private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
          @Override
          public final void run() {
               if (currentTimeView != null) {
                    currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                    // Starting from false, the first tick hides the time, the second shows it, the
                    // third hides it, and so on.
                    currentTimeVisible = !currentTimeVisible;
               }
          }
     });
     private SeekBar seekBar;
     private TextView currentTimeView;
     private TextView totalTimeView;
     private ImageButton playButton;
     private ImageButton pauseButton;
     private TextView trackTitleView;
     private ServiceConnection audioServiceConnection = new ServiceConnection() {

          @Override
          public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
               // The service object is taken from the binder's serviceReference; the null checks
               // on audioService below cover a get() that returns null.
               audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
               serviceBound = true;

               // Controls are refreshed before the playlist handover, so the seek bar and buttons
               // first show what the service is already doing.
               refreshControls();

               // Only a service that is paused on this screen's playlist restarts the blink,
               // matching the blink that onStop stopped.
               if ((audioService != null) && isPlayingThisPlaylist()) {
                    if ((audioService.getState() == AudioService.PlaybackState.Paused) &&
                      (blinkHelper != null)) {
                         blinkHelper.start();
                    }
               }

               if ((playlist != null) && (audioService != null)) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes this screen's list without
                    // starting playback; the resume position is cleared so a later play starts
                    // from the top.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                         audioService.setPlaylist(playlist);
                         audioService.resumePosition = 0;
                         audioService.setAutoPlay(false);
                    } else {
                         // When the service already holds a list with the same id, this screen
                         // adopts the service's object so the current index and state shown are
                         // those being played; a list with another id is left playing untouched.
                         if (playlist.hasSameId(audioPlaylist)) {
                              playlist = audioPlaylist;
                              audioService.resumePosition = 0;
                              audioService.setAutoPlay(false);

                              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                              if (adapter != null) {
                                   adapter.setPlaylist(audioPlaylist);
                              }
                         }
                    }

                    // An explicit autoPlayTrack wins over autoPlayPending; both are reset here so
                    // the start happens once per launch.
                    if (autoPlayTrack >= 0) {
                         playTrack(autoPlayTrack);
                         autoPlayTrack = NO_PLAYLIST_POSITION;
                         autoPlayPending = false;
                    } else if (autoPlayPending) {
                         playTrack(0);
                         autoPlayPending = false;
                    }
               }

               // The indicators follow the saved preferences rather than the service, so they stay
               // the same after a rebind.
               Playlist.ShuffleMode mode = getSavedShuffleMode();
               updateShuffleIndicator(mode);

               Playlist.RepeatMode repeatMode = getSavedRepeatMode();
               updateRepeatIndicator(repeatMode);
          }

          @Override
          public final void onServiceDisconnected(ComponentName componentName) {
               // Only the flag is cleared; audioService keeps its last reference until onDestroy.
               serviceBound = false;
          }
     };
     private ServiceConnection cacheServiceConnection = new ServiceConnection() {

          @Override
          public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
               ServiceBinder binder = (ServiceBinder) iBinder;
               audioCacheService = (AudioCacheService) binder.serviceReference.get();
               cacheBound = true;
               // The shared cache file is merged in first and then the cache switches to this
               // screen's own file; the sync that follows does nothing until playlist is set, and
               // refreshList starts it again later.
               audioCacheService.loadAndMerge("audio_cache.dat");
               audioCacheService.switchTo("Audio452107_cache.dat");
               startCacheSync();
          }

          @Override
          public final void onServiceDisconnected(ComponentName componentName) {
               cacheBound = false;
               // trackLoader is dropped with the connection so nothing refers to the old cache
               // service.
               trackLoader = null;
          }
     };
     private AudioServiceReceiver audioReceiver;
     private SetRingtoneReceiver ringtoneReceiver;
     private PlaylistManagerReceiver playlistReceiver;
     /**
      * Moves the seek bar and elapsed time once a second while the service plays; when isPlaying
      * turns false the runnable does not post itself again, so the ticking stops by itself.
      */
     private Runnable progressRunnable = new Runnable() {
          @Override
          public final void run() {
               if (audioService != null) {
                    if (seekBar == null) {
                         return;
                    }
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the time label
                    // then shows 0:00.
                    if (pos != -1) {
                         seekBar.setProgress(pos);
                         setCurrentTime(TimeFormatter.format(pos));
                    } else {
                         seekBar.setProgress(pos);
                         setCurrentTime("0:00");
                    }
                    // The service might not be playing; if so, don't update the progress bar.
                    if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressRunnable, 1000);
                    }
               }
          }
     };

    /*
     * Gets the display name of a ringtone, notification sound or alarm sound type.
     */
    private String getSoundTypeName(int type) {
          // Only the three RingtoneManager types map to a name; any other type throws, so callers
          // must pass one of the types that setAsSystemSound uses.
          int resource;
          switch (type) {
               case RingtoneManager.TYPE_RINGTONE:
                    resource = R.string.ringtone;
                    break;
               case RingtoneManager.TYPE_NOTIFICATION:
                    resource = R.string.notification_sound;
                    break;
               case RingtoneManager.TYPE_ALARM:
                    resource = R.string.alarm_sound;
                    break;
               default:
                    throw new IllegalArgumentException("Invalid type: " + type);
          }
          return getString(resource);
     }

     private static String getAnalyticsEventName() {
          // Yields "audio_event".
          return "Audio".toLowerCase() + "_event";
     }

     private SharedPreferences getPrefs() {
          // This private preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys; it is
          // separate from getPreferences, which savePlaylistState and refreshList use for list
          // position.
          return getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
     }

     /**
      * Gets the current value for save loop mode.
      *
      * @return mode
      */
     private Playlist.RepeatMode getSavedRepeatMode() {
          // An unset key falls back to OFF through the getString default; a stored name that is
          // not a RepeatMode constant makes valueOf throw IllegalArgumentException.
          Playlist.RepeatMode mode = null;

          SharedPreferences prefs = getPrefs();

          if (prefs != null) {
               String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
               mode = Playlist.RepeatMode.valueOf(modeName);
          }

          if (mode == null) {
               if (playlist != null) {
                    mode = playlist.repeatMode;
               } else if (audioService != null) {
                    mode = audioService.getRepeatMode();
               } else {
                    mode = Playlist.RepeatMode.OFF;     // default value
               }
          }
          return mode;
     }

     /**
      * Gets the value for save play mode.
      *
      * @return mode
      */
     private Playlist.ShuffleMode getSavedShuffleMode() {
          // An unset key yields SEQUENTIAL through the getString default; names are written by
          // saveShuffleMode with name(), so valueOf reads them back.
          Playlist.ShuffleMode mode = null;

          SharedPreferences prefs = getPrefs();
          if (prefs != null) {
               String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
               mode = Playlist.ShuffleMode.valueOf(modeName);
          }

          if (mode == null) {
               if (playlist != null) {
                    mode = playlist.shuffleMode;
               } else if (audioService != null) {
                    mode = audioService.getShuffleMode();
               } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;     // default value
               }
          }
          return mode;
     }

     private void savePlaylistState() {

          // Without a layout manager there is no position to save, so nothing is written.
          if (layoutManager == null) {
               return;
          }
          // The first row that is fully on screen is stored; NO_POSITION, for example an empty
          // list, is saved as 0 so refreshList scrolls to the top.
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (position == RecyclerView.NO_POSITION) {
               position = 0;
          }

          SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
          if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                         // The player state and current index are stored only when a playlist
                         // exists; commit writes synchronously before onPause returns.
                         editor.putString("playerState", playlist.playerState.name());
                         editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
               }
          }
     }

     private boolean isPlayingThisPlaylist() {
          // Playlists are matched by id through hasSameId, not by object identity, so a reloaded
          // copy of the same list still counts as this screen's playlist.
          return (audioService != null) && (playlist != null) &&
            playlist.hasSameId(audioService.getPlaylist());
     }

     private boolean canWriteSettings() {
          boolean canWrite = true;
          // Before API 23 (M) WRITE_SETTINGS is granted at install time, so true is returned
          // without asking.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               canWrite = Settings.System.canWrite(this);
          }
          return canWrite;
     }

     private boolean isPhoneAvailable() {
          boolean result = true;
          // When no TelephonyManager is returned, a phone is assumed; PHONE_TYPE_NONE, a device
          // with no phone radio, gives false and hides or refuses the ringtone option.
          TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          if (tm != null) {
               result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          }
          return result;
     }

     /**
      * True when refresh progress was requested before the refresh menu item existed;
      * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
      */
     private boolean refreshProgressShown;

     /**
      * With the menu item present, its action view becomes a spinning ProgressBar and the flag is
      * cleared; otherwise the request is recorded for onCreateOptionsMenu to replay.
      */
     private void showRefreshProgress() {
          if (refreshMenuItem != null) {
               MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
               refreshProgressShown = false;
          } else {
               refreshProgressShown = true;
          }
     }

     /**
      * Removing the action view restores the normal refresh icon; the flag is cleared in both
      * cases so a later menu build does not show the spinner again.
      */
     private void hideRefreshProgress() {
          if (refreshMenuItem != null) {
               MenuItemCompat.setActionView(refreshMenuItem, null);
          }
          refreshProgressShown = false;
     }

     private void refreshControls() {

          // The seek bar is looked up again on each call because onStop sets the field to null.
          seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null) {
               // When the service is missing or plays another list, every control goes to its idle
               // state: disabled bar at 0, play button, 0:00 times, the no_track title and a
               // stopped blink.
               if ((audioService == null) || !isPlayingThisPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetBlink();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
                    return;
               }

               seekBar.setEnabled(true);

               // Duration, position and times are read only once the service reports a prepared
               // track; before that the bar just stays at 0.
               if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is applied only when no title is shown yet or the shown
                    // title is no_track, so an error message or an emptied title set by the
                    // receiver is not overwritten here.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                         setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {

                         seekBar.setProgress(pos);
                         setCurrentTime(TimeFormatter.format(pos));
                    } else {

                         seekBar.setProgress(0);
                         setCurrentTime("0:00");
                    }
                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                         totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);

                    // The service might not be playing; if so, don't update the progress bar.
                    if (audioService.isPlaying()) {
                         // Starts the one-second tick that progressRunnable keeps going while
                         // playing.
                         seekBar.postDelayed(progressRunnable, 1000);
                    }
               } else {
                    seekBar.setProgress(0);
               }

               // The system calls this to notify you that the user has changed the progress level.
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                         // Only drags by the user seek; the ticker's own setProgress calls report
                         // fromUser false. When the service plays another list, no seek is sent
                         // but the time label still follows the thumb.
                         if (fromUser && (audioService != null)) {
                              if (isPlayingThisPlaylist()) {
                                   audioService.seekTo(progressValue);
                              }

                              setCurrentTime(TimeFormatter.format(progressValue));
                         }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
               });

               // The buttons also check isPlayingThisPlaylist, so a service playing another list
               // shows the play button.
               updatePlayPauseButtons(audioService.isPlaying());
          }
     }

     /**
      * Save the current playlist.
      */
     private void savePlaylist() {

          // The playlist travels to the manager through its static setCurrentPlaylist before
          // startService, and the intent names only the action and the JSON file to write.
          Intent intent = new Intent("com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.SAVE",
            null, this, Audio452107_PlaylistManager.class);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
            "Audio452107_playlist.json");
          Audio452107_PlaylistManager.setCurrentPlaylist(playlist);
          startService(intent);
     }

     /**
      * Asks the playlist manager to load the saved playlist.
      *
      * @param maxAgeMillis maximum age of the saved playlist
      */
     private void loadPlaylist(long maxAgeMillis) {
          // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
          // PlaylistManagerReceiver turns NOT_LOADED into expandPlaylist, so a file older than
          // maxAgeMillis leads to a fresh expansion.
          Intent intent = new Intent("com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.LOAD",
            null, this, Audio452107_PlaylistManager.class);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
            "Audio452107_playlist.json");
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
          startService(intent);
     }

     /**
      * Asks the playlist manager to expand the playlist from the track resources and save it.
      */
     private void expandPlaylist() {
          // The manager is seeded with an otherwise empty playlist carrying the folder, origin,
          // saved modes and owner class, and the intent names the four resource arrays to expand
          // from; SAVE_AFTER_EXPANDING writes the result to the same JSON file.
          Intent intent = new Intent("com.valnetia.suaraheroml.Audio452107.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio452107_PlaylistManager.class);
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.folder = "Audio452107/playlist_878680_495624_452107";
          expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
          expander.shuffleMode = getSavedShuffleMode();
          expander.repeatMode = getSavedRepeatMode();
          expander.ownerClassName = getClass().getName();
          Audio452107_PlaylistManager.setCurrentPlaylist(expander.build());
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio452107_track_files);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio452107_track_titles);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio452107_track_descriptions);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio452107_track_types);
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
            "Audio452107_playlist.json");
          intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
          startService(intent);
          // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
          showRefreshProgress();
     }

     /**
      * Shows the playlist in the list and starts any pending auto play.
      */
     private void refreshList() {
          // Without a RecyclerView there is nothing to show, and pending autoplay is left for a
          // later call.
          if (recyclerView == null) {
               return;
          }
          // The first call creates the adapter with this activity as click and context menu
          // listener; later calls only swap its playlist.
          if (recyclerView.getAdapter() == null) {
               recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_audio452107));
          } else {
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                    adapter.setPlaylist(playlist);
               }
          }

          // Each new playlist gets a fresh cache scan so row cache states match the files.
          startCacheSync();

          SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
          if (preferences != null) {
               // Scrolls back to the row saved by savePlaylistState, or to row 0 when none was
               // saved.
               int position = preferences.getInt("listIndex", 0);
               if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
               }
          }

          if ((playlist != null) && (audioService != null)) {
               if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    // Autoplay starts only when the service is stopped, or paused on another list;
                    // a playing service, or one paused on this list, is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                         playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed whether or not it was played, so a later
                    // refresh cannot replay it.
                    autoPlayTrack = NO_PLAYLIST_POSITION;
               } else {
                    if (!autoPlayPending) {
                         return;
                    }
                    boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                         playTrack(0);
                    }
               }
               autoPlayPending = false;
          }
     }

     /**
      * Hands a newly loaded playlist to the audio service, keeping the service's current track.
      *
      * @param loaded the loaded playlist
      */
     private void syncServicePlaylist(Playlist loaded) {
          if ((audioService != null) && (loaded != null)) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null) {
                    Playlist.prepareComparison();
                    // When equals reports that the service list matches the list shown here
                    // before the load, the index is not remapped; only the playback state is
                    // carried into the loaded list.
                    if (!servicePlaylist.equals(playlist)) {
                         // A service playing a list with another id is left untouched: the return
                         // skips the handover below.
                         if (!servicePlaylist.hasSameId(loaded)) {
                              return;
                         }
                         // Example: with the service at index 3 and its item 3 still being the
                         // current item, index 3 is kept; otherwise the current item is searched
                         // in loaded by equality, then by uri, and a failed search gives -1, which
                         // isValidIndex rejects, so loaded keeps its own index.
                         int index = servicePlaylist.getCurrentIndex();
                         if ((index == -1) ||
                           !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                              AudioItem serviceItem = audioService.getCurrentItem();
                              if (serviceItem != null) {
                                   index = loaded.indexOf(serviceItem);
                                   if (index == -1) {
                                        index = loaded.indexOfUri(serviceItem.uri);
                                   }
                              } else {
                                   index = -1;
                              }
                         }
                         if (loaded.isValidIndex(index)) {
                              loaded.setCurrentIndex(index);
                         }
                    }
                    // The service's playback state is copied into loaded in both branches, so the
                    // rows show the same state as before.
                    loaded.playerState = audioService.getState();
               }
               audioService.setPlaylist(loaded);
               audioService.resumePosition = 0;
          }
     }

     /**
      * Runs a PlaylistCacheTask once the cache service and the playlist are both there; a scan
      * still running is replaced.
      */
     private void startCacheSync() {
          // The scan needs both the cache service and a playlist; whichever of onServiceConnected
          // and refreshList comes second starts it.
          if ((audioCacheService != null) && (playlist != null)) {
               if (cacheTask != null) {
                    cacheTask.cancel(true);
               }
               cacheTask = new PlaylistCacheTask();
               cacheTask.activity = this;
               cacheTask.execute();
          }
     }

     private boolean cachedFileExists(String fileName) {
          // A null or empty file name counts as not cached without touching the file system;
          // otherwise the cache service maps the name to a path that is checked with File.exists.
          return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getFilePath(fileName)).exists();
     }

     private void resetBlink() {
          // Stopping the blink could leave the time hidden mid-cycle, so it is set visible again
          // afterwards.
          if ((blinkHelper != null) && (currentTimeView != null)) {
               blinkHelper.stop();
               currentTimeView.setVisibility(View.VISIBLE);
          }
     }

     /**
      * This method is called when the user selects an item from the list.
      * The selected track becomes the current track and is played.
      *
      * @param position position of the selected item in the list adapter
      */
     @Override
     public final void onItemClick(int position) {
          // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
          if (position < 0) {
               return;
          }

          // playTrack sets the current index and sends the play request when the service is bound.
          playTrack(position);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
     }

     /**
      * Creates and initializes the context menu.
      *
      * @param menu     the menu
      * @param position position of the list item for which the context menu was created
      */
     @Override
     public final void onCreateContextMenu(ContextMenu menu, int position) {
          // Each menu item id is the row position and its group id selects the action in
          // onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
          // 4 share.
          if ((playlist != null) && playlist.isValidIndex(position)) {
               AudioItem item = playlist.getItem(position);
               if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int categoryId = 6;
                    int order = 0;
                    menu.add(categoryId, position, order, R.string.audio_context_menu_track_info);
               } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
               }

               // The ringtone choice needs both its flag and a phone radio.
               if (ringtoneMenuEnabled && isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
               }
               if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
               }
               if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
               }
               if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
               }
          }
     }

     @Override
     protected String getActivityTitleForAnalytics() {
          return getString(R.string.Audio452107_activity_title);
     }

     @Override
     protected String getActivityTypeForAnalytics() {
          return "Audio";
     }

     @Override
     protected boolean getHandleCustomWindowColor() {
          return false;
     }

     /**
      * Gets the class names of the parent activities.
      *
      * @return the parent activity class names.
      */
     @Override
     public String[] getParentClassNamesArray() {
          // The parent activity class names come from the activity_000_classes string array
          // resource.
          return getResources().getStringArray(R.array.activity_000_classes);
     }

     /**
      * Checks whether this is a detail view.
      *
      * @return false
      */
     @Override
     protected boolean isDetailActivity() {
          return false;
     }

     @Override
     protected boolean isParentReachable() {
          // Reachability is delegated to the shared static parentChecker with the "material" key.
          return parentChecker.isReachable(this, "material");
     }

     /**
      * Checks whether the activity uses the toolbar.
      *
      * @return true indicates that the toolbar is used.
      */
     @Override
     protected boolean isToolbarEnabled() {
          return true;
     }

     /**
      * Receives the result from the settings write permission intent.
      *
      * @param requestCode request code
      * @param resultCode  result
      * @param data        intent
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Only the write-settings result is handled here; any other request code goes straight
          // to super.
          switch (requestCode) {
               case REQUEST_WRITE_SETTINGS:
                    if (canWriteSettings()) {
                         // A request stored before leaving for Settings resumes with the storage
                         // permission check, which may prompt again before the sound is set.
                         if ((pendingRequestCode != REQUEST_NONE) &&
                           (pendingRequestExtra != REQUEST_NONE)) {
                         /*
                          * Back from Settings with permission. Go ahead and set the sound requested by
                          * the user earlier.
                          */
                              checkPermissionAndSetSound(pendingRequestCode, pendingRequestExtra);
                         }
                    } else {
                    /*
                     * Back from Settings with no permission.
                     */
                         pendingRequestCode = REQUEST_NONE;
                         pendingRequestExtra = REQUEST_NONE;
                    }
                    break;
               default:
                    break;
          }
          super.onActivityResult(requestCode, resultCode, data);
     }

     @Override
     public void onBackPressed() {
          super.onBackPressed();
     }

     @Override
     public void onClick(View view) {
          // Button clicks are routed by view id; play, pause and stop need a bound service, while
          // previous and next fall back to moving the local current index.
          if (view != null) {
               int id = view.getId();
               Intent intent;
               if (id == R.id.play) {
                    if (audioService != null) {
                         // The service first receives this screen's playlist and a cleared resume
                         // position; the play intent then names the current index, or 0 without a
                         // playlist.
                         audioService.setPlaylist(playlist);
                         audioService.resumePosition = 0;
                         intent = new Intent(audioService.getPlayAction(),
                           null, this, audioService.getClass());
                         intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX",
                           (playlist != null) ? playlist.getCurrentIndex() : 0);
                         intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                         startService(intent);

                         getAnalyticsEventName();
                         getActivityTitleForAnalytics();
                    }
               } else if (id == R.id.pause) {
                    if (audioService != null) {
                         intent = new Intent(audioService.getPauseAction(),
                           null, this, audioService.getClass());
                         startService(intent);
                    }
               } else if (id == R.id.stop) {
                    if (audioService != null) {
                         intent = new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass());
                         startService(intent);
                    }
               } else if (id == R.id.prev) {
                    // When the service plays this list it moves to the previous track itself;
                    // otherwise only the local current index moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                         intent = new Intent(audioService.getPreviousAction(),
                           null, this, audioService.getClass());
                         startService(intent);
                    } else if (playlist != null) {
                         playlist.previous();
                         RecyclerView.Adapter adapter = recyclerView.getAdapter();
                         if (adapter != null) {
                              adapter.notifyDataSetChanged();
                         }
                    } else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
               } else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                         intent = new Intent(audioService.getNextAction(),
                           null, this, audioService.getClass());
                         startService(intent);
                    } else if (playlist != null) {
                         playlist.next(Playlist.AdvanceReason.MANUAL);
                         RecyclerView.Adapter adapter = recyclerView.getAdapter();
                         if (adapter != null) {
                              adapter.notifyDataSetChanged();
                         }
                    } else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
               } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE from the saved mode, not from the
                    // playlist's own field.
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
               } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (repeatMode) {
                         case OFF:
                              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                              break;
                         case ONE_TRACK:
                              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                              break;
                         case ALL_TRACKS:
                              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                              break;
                    }
               }
          }
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
          // The item id is the row position; -1 means the item did not come from a row, so super
          // handles it, as it does any group not listed below.
          boolean handled = false;
          int id = item.getItemId();
          if (id != -1) {
               handled = true;
               switch (item.getGroupId()) {
                    case 6:
                         if (playlist != null) {
                              AudioItem trackItem = playlist.getItem(id);
                              if (trackItem != null) {
                                   trackItem.type.isLiveStream();
                                   // pendingItem must be set before showDialog(3), because
                                   // onPrepareDialog for dialog 3 reads it to pick and start the
                                   // lookup.
                                   pendingItem = trackItem;
                                   showDialog(3);
                              }
                         }
                         break;
                    case 1:
                         if (ringtoneMenuEnabled) {
                              // Setting a sound needs WRITE_SETTINGS first; without it the user is
                              // sent to Settings, and onActivityResult continues with the storage
                              // permission check.
                              if (canWriteSettings()) {
                                   checkPermissionAndSetSound(REQUEST_SET_RINGTONE, id);
                              } else {
                              /*
                               * We have not been granted the WRITE_SETTINGS permission. Open the
                               * permission request page in Settings.
                               */
                                   requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                              }
                         }
                         break;
                    case 2:
                         if (notificationMenuEnabled) {
                              if (canWriteSettings()) {
                                   checkPermissionAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, id);
                              } else {
                              /*
                               * We have not been granted the WRITE_SETTINGS permission. Open the
                               * permission request page in Settings.
                               */
                                   requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                              }
                         }
                         break;
                    case 3:
                         if (alarmMenuEnabled) {
                              if (canWriteSettings()) {
                                   checkPermissionAndSetSound(REQUEST_SET_ALARM_SOUND, id);
                              } else {
                              /*
                               * We have not been granted the WRITE_SETTINGS permission. Open the
                               * permission request page in Settings.
                               */
                                   requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                              }
                         }
                         break;
                    case 4:
                         if (shareMenuEnabled) {
                              Intent intent = null;
                              if (playlist != null) {
                                   AudioItem trackItem = playlist.getItem(id);
                                   if (trackItem != null) {
                                        // The share text is built from the row's item, and the app
                                        // name is used when that text comes out empty.
                                        String shareText = buildNowPlayingText(trackItem);
                                        if (shareText.length() == 0) {
                                             shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                        }

                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                   } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                          Toast.LENGTH_LONG).show();
                                   }
                              } else {
                                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                              }

                              if (intent != null) {
                                   startActivity(intent);
                              }
                         }
                         break;
                    case 11:
                         if (playlist != null) {
                              AudioItem trackItem = playlist.getItem(id);
                              // Group 11 downloads a track and plays it when the download
                              // finishes; live streams and items that are not downloadable are
                              // skipped.
                              if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                   // Each PendingIntent gets its own request code from
                                   // IdGenerator, because PendingIntents that differ only in
                                   // extras would otherwise match and reuse the first intent's
                                   // extras.
                                   int requestCode = IdGenerator.next();
                                   Playlist currentPlaylist = playlist;
                                   String title = trackItem.title;
                                   Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY",
                                     null, this, AudioService.class);
                                   playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", id);
                                   playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                                   if (currentPlaylist != null) {
                                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", currentPlaylist.id);
                                   }
                                   playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX",
                                     Audio452107_PlaylistManager.getActionPrefix());
                                   if ((title != null) && !title.isEmpty()) {
                                        playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
                                   }
                                   // A PendingIntent for reloading this playlist travels inside
                                   // the play intent, with the playlist id and manager prefix, so
                                   // the service can get the list back.
                                   Intent loadIntent = Audio452107_PlaylistManager.createLoadIntent(this,
                                     "Audio452107_playlist.json");
                                   playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT",
                                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                   PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                   if (playPendingIntent != null) {
                                        // A bound cache service starts the download directly;
                                        // otherwise the service is started by intent and told
                                        // which PendingIntent to fire after the download.
                                        if (audioCacheService != null) {
                                             audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                                        } else {
                                        /*
                                         * Not bound. Start the service and tell it what to play
                                         * once the track is downloaded.
                                         */
                                             Intent downloadIntent = new Intent(
                                               "com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                             downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI",
                                               trackItem.uri);
                                             downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
                                             downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT",
                                               playPendingIntent);
                                             startService(downloadIntent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                   } else {
                                        Toast.makeText(this,
                                          R.string.error_unable_to_start_audio_service,
                                          Toast.LENGTH_LONG).show();
                                   }
                              }
                         }
                         break;
                    case 12:
                         // Group 12 only downloads, with autoplay off, under the same downloadable
                         // and not-live checks as group 11.
                         if (playlist != null) {
                              AudioItem trackItem = playlist.getItem(id);
                              if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                   if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri);
                                   } else {
                                        Intent downloadIntent = new Intent(
                                          "com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                   }
                              }
                         }
                         break;
                    case 13:
                         // Cancelling a download needs the bound cache service; no intent fallback
                         // is used here.
                         if ((playlist != null) && (audioCacheService != null)) {
                              AudioItem trackItem = playlist.getItem(id);
                              if (trackItem != null) {
                                   audioCacheService.cancelDownload(trackItem.uri);
                              }
                         }
                         break;
                    // Groups 14 and 15 both play the row's track.
                    case 14:
                    case 15:
                         playTrack(id);
                         getAnalyticsEventName();
                         getActivityTitleForAnalytics();
                         break;
                    case 16:
                         // Pause (16) and stop (17) act only when the row is the current track of
                         // the list the service is playing, and clear the resume position and
                         // autoplay first.
                         if ((audioService != null) && (playlist != null)) {
                              boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                              boolean playingThisTrack = playingSamePlaylist && playlist.isCurrentIndex(id);
                              if (playingThisTrack) {
                                   audioService.resumePosition = 0;
                                   audioService.setAutoPlay(false);
                                   Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                     audioService.getClass());
                                   startService(intent);
                              }
                         }
                         break;
                    case 17:
                         if ((audioService != null) && (playlist != null)) {
                              boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                              boolean playingThisTrack = playingSamePlaylist && playlist.isCurrentIndex(id);
                              if (playingThisTrack) {
                                   audioService.resumePosition = 0;
                                   audioService.setAutoPlay(false);
                                   Intent intent = new Intent(audioService.getStopAction(), null, this,
                                     audioService.getClass());
                                   startService(intent);
                              }
                         }
                         break;
                    case 18:
                         if ((audioService != null) && (playlist != null)) {
                              boolean changed = false;
                              boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                              boolean playingThisTrack = playingSamePlaylist && playlist.isCurrentIndex(id);
                              // Group 18 restarts a track: the current one is sought to 0 and its
                              // saved cache progress reset; any other row only has its cache
                              // progress reset, which needs the bound cache service.
                              if (playingThisTrack) {
                                   audioService.resumePosition = 0;
                                   audioService.setAutoPlay(false);
                                   audioService.seekTo(0);
                                   if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(id), 0);
                                   }
                                   changed = true;
                              } else if (audioCacheService != null) {
                                   audioCacheService.setProgress(playlist.getUri(id), 0);
                                   changed = true;
                              }
                              // Rows are redrawn only when a progress value actually changed.
                              if (changed) {
                                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                   if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                   }
                              }
                         }
                         break;
                    case 19:
                         // Group 19 deletes the cached copy, directly when the cache service is
                         // bound and through a DELETE intent otherwise.
                         if (playlist != null) {
                              AudioItem trackItem = playlist.getItem(id);
                              if (trackItem != null) {
                                   if (audioCacheService != null) {
                                        audioCacheService.delete(trackItem.uri);
                                   } else {
                                        Intent deleteIntent = new Intent(
                                          "com.valnetia.suaraheroml.AudioCache.action.DELETE",
                                          null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", trackItem.uri);
                                        startService(deleteIntent);
                                   }
                              }
                         }
                         break;
                    default:
                         handled = false;
                         break;
               }
          }

          if (!handled) {
               // Unhandled items, including id -1 and unknown groups, go to the superclass.
               handled = super.onContextItemSelected(item);
          }
          return handled;
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          // super.onCreate runs first; the content view from setContentView() is in place before
          // any findViewById below.
          super.onCreate(savedInstanceState);

          localBroadcastManager = LocalBroadcastManager.getInstance(this);
          setToolbarTitle(R.string.Audio452107_activity_title);

          boolean trackInfoPending = false;

          /*
           * Setup the play and pause buttons and click listeners. The corresponding
           * image buttons are pressed by the user to start and stop playing.
           */
          ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
          if (stub != null) {
               stub.setLayoutResource(R.layout.music_controls);
               // View.NO_ID keeps the id that the inflated layout's root declares, so later
               // lookups by that id still find it.
               stub.setInflatedId(View.NO_ID);
               View inflated = stub.inflate();
               if (inflated == null) {
                    stub.setVisibility(View.GONE);
               }
          }

          // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
          // them often.
          if (playButton == null) {
               playButton = (ImageButton) findViewById(R.id.play);
          }
          if (playButton != null) {
               playButton.setOnClickListener(this);
          }
          if (pauseButton == null) {
               pauseButton = (ImageButton) findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               pauseButton.setOnClickListener(this);
          }

          /*
           * Previous, next, shuffle and repeat button click listeners.
           */
          ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
          if (prevButton != null) {
               prevButton.setOnClickListener(this);
          }
          ImageButton nextButton = (ImageButton) findViewById(R.id.next);
          if (nextButton != null) {
               nextButton.setOnClickListener(this);
          }

          ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
          if (shuffleButton != null) {
               shuffleButton.setOnClickListener(this);
          }

          ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
          if (repeatButton != null) {
               repeatButton.setOnClickListener(this);
          }

          recyclerView = (RecyclerView) findViewById(R.id.recycler);
          // recyclerView is used here and in several methods without a null check, so the
          // audio_main layout must provide R.id.recycler.
          recyclerView.setHasFixedSize(true);
          layoutManager = new LinearLayoutManager(this);
          recyclerView.setLayoutManager(layoutManager);
          if (appNameResId == -1) {
               appNameResId = AppInfo.getAppNameResId(this);
          }

          if (savedInstanceState != null) {
               // A restored showingTrackInfo or a saved pendingItem marks a track info lookup in
               // progress, which makes the playlist load below ignore the saved file's age.
               showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG, false);
               trackInfoPending = showingTrackInfo;
               lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_TAG);

               pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
               if (pendingItem != null) {
                    trackInfoPending = true;
               }
               trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
               trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
               trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
               trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
               trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
               trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
               trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

               // The restored title is shown at once so the screen does not blink back to empty
               // before the service reconnects.
               statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
               if (statusText != null) {
                    setTrackTitle(statusText);
               }

               refreshProgressShown = savedInstanceState.getBoolean(REFRESH_PROGRESS_SHOWN_TAG, false);
               needRefreshAction =  savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG, false);
               playlistExpandable =
                 savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_TAG, false);
          }

          Intent intent = getIntent();
          if (intent != null) {
               // AutoPlayTrack picks a row to start once playback can begin; NO_PLAYLIST_POSITION
               // means none.
               autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_PLAYLIST_POSITION);
               intent.getBooleanExtra("fromNotification", false);
          }
          autoPlayPending = false;
          Playlist.PlaylistExpander expander;
          // When the manager is idle, the playlist is either loaded from its saved file, because
          // some tracks need info filled in, or built right away from the resource arrays.
          if (!Audio452107_PlaylistManager.isLoadingOrExpanding(this)) {
               playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio452107_track_types, R.array.Audio452107_track_files);
               if (playlistExpandable) {
               /*
                * Some tracks need their info filled in; load the saved playlist.
                */
                    needRefreshAction = true;
                    // Example: a normal start passes 86,400,000 ms, so a file saved within the
                    // last 24 hours is used; a pending lookup passes 0.
                    loadPlaylist(trackInfoPending ? 0L : OFFLINE_MAX_MILLISECS);
               } else {
               /*
                * No tracks with missing info. Build the playlist from the resources.
                */
                    expander = new Playlist.PlaylistExpander(this);
                    expander.folder = "Audio452107/playlist_878680_495624_452107";
                    expander = expander.fromResources(this, R.array.Audio452107_track_files,
                      R.array.Audio452107_track_titles, R.array.Audio452107_track_descriptions,
                      R.array.Audio452107_track_types);
                    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                    expander.shuffleMode = getSavedShuffleMode();
                    expander.repeatMode = getSavedRepeatMode();
                    expander.ownerClassName = getClass().getName();

                    playlist = expander.build();

                    refreshList();
               }
          } else {
               // While the manager is busy, a fresh start only recomputes the flags and waits for
               // its broadcast; after recreation the saved flags are kept.
               if (savedInstanceState == null) {
                    playlistExpandable =
                      Playlist.isExpandable(this, R.array.Audio452107_track_types, R.array.Audio452107_track_files);
                    needRefreshAction = playlistExpandable;
               }

               // An expansion already running gets its spinner back.
               if (Audio452107_PlaylistManager.isExpanding(this)) {
                    showRefreshProgress();
               }
          }

          /*
           * Control the media volume
           */
          setVolumeControlStream(AudioManager.STREAM_MUSIC);

          LinearLayout holder = (LinearLayout) findViewById(R.id.contentAdLayout);
          AdLoader.loadContentAd(this, holder);
          WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
          Display display = wm.getDefaultDisplay();
          if (display != null) {
               // Rotation is read only when a default display is returned; otherwise it stays -1.
               displayRotation = display.getRotation();
          }

          // -1 tells applyToolbarTheme to take colors from the toolbar theme; onToolbarSwatchReady
          // applies them again later with the status bar color.
          applyToolbarTheme(-1);
     }

     @Override
     protected Dialog onCreateDialog(int id) {
          // Dialog 2 shows track details and dialog 3 is the spinner shown while they are fetched;
          // other ids go to super.
          Dialog dialog;
          switch (id) {
               case 2:
                    trackInfoView = LayoutInflater.from(this).inflate(
                      R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear the flag so onSaveInstanceState and
                                    // onPrepareDialog stop treating the dialog as open.
                                    showingTrackInfo = false;
                               }
                          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                         }
                    }).create();
                    break;
               case 3:
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                              // Cancelling the spinner cancels the lookup and forgets the item;
                              // removeDialog makes the next showDialog(3) build a fresh dialog.
                              if (pendingTask != null) {
                                   pendingTask.cancel(true);
                                   pendingTask = null;
                                   pendingItem = null;
                                   removeDialog(3);
                              }
                         }
                    });
                    dialog = pd;
                    break;
               default:
                    dialog = super.onCreateDialog(id);
                    break;
          }
          return dialog;
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // The share icon and the refresh item are configured after inflation; refreshMenuItem is
          // kept so refresh progress can be shown or hidden later.
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.audio_list_options_menu, menu);

          if (shareIconEnabled) {
               MenuItem item = menu.findItem(R.id.share);
               if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
               }
          } else {
               menu.removeItem(R.id.share);
          }

          if (needRefreshAction) {
               // Only playlists that need refreshing keep the refresh item; a spinner requested
               // earlier is shown now that the item exists.
               refreshMenuItem = menu.findItem(R.id.refresh);
               if (refreshProgressShown) {
                    showRefreshProgress();
               }
          } else {
               refreshMenuItem = null;
               menu.removeItem(R.id.refresh);
          }

          return super.onCreateOptionsMenu(inflater, menu, false);
     }

     @Override
     public void onDelayedAdLoad() {
          super.onDelayedAdLoad();
          LinearLayout holder = (LinearLayout) findViewById(R.id.contentAdLayout);
          AdLoader.loadContentAd(this, holder);
     }

     @Override
     protected void onDestroy() {
          // The running lookup is cancelled and audioService dropped so neither refers to this
          // activity after it is gone.
          if (pendingTask != null) {
               pendingTask.cancel(true);
               pendingTask = null;
          }
          pendingItem = null;
          audioService = null;

          super.onDestroy();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          // Items that set handled also skip super; the shuffle items leave handled false, so
          // super sees them too.
          Intent intent;
          boolean handled = false;
          switch (item.getItemId()) {
               case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
               case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
               case R.id.repeat_mode_all:
                    if (playlist != null) {
                         setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                         handled = true;
                    }
                    break;
               case R.id.repeat_mode_single:
                    if (playlist != null) {
                         setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                         handled = true;
                    }
                    break;
               case R.id.repeat_mode_off:
                    if (playlist != null) {
                         setRepeatMode(Playlist.RepeatMode.OFF, null);
                         handled = true;
                    }
                    break;
               case R.id.goto_current_track:
                    // Jumping needs a valid current index; the row is scrolled to the top of the
                    // list with offset 0.
                    if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                         layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    } else {
                         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                    break;
               case R.id.stop:
                    if (audioService != null) {
                         intent = new Intent(audioService.getStopAction(), null, this,
                           audioService.getClass());
                         startService(intent);
                    }
                    handled = true;
                    break;
               case R.id.refresh:
                    // Saving the list position first lets refreshList scroll back to it after
                    // expansion.
                    savePlaylistState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
               case R.id.share:
                    String text = "";
                    // The share text prefers the service's now-playing text, plus the item URL
                    // when isRemote allows it. Next comes the local current item, and last
                    // "listening to" the app name.
                    if ((audioService != null) && audioService.isPrepared()) {
                         String nowPlayingText = audioService.getNowPlayingText();
                         if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                              if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                   text = getString(R.string.listening_to, nowPlayingText);
                              }
                         }
                         AudioItem currentItem = audioService.getCurrentItem();
                         if ((currentItem != null) && currentItem.isRemote()) {
                              if (text.length() > 0) {
                                   text += " ";
                              }
                              text += currentItem.uri;
                         }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                         text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                         String title = AppInfo.getAppName(this, appNameResId);
                         text = getString(R.string.listening_to, title);
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(intent);

                    handled = true;
                    break;
          }
          if (!handled) {
               if (super.onOptionsItemSelected(item)) {
                    handled = true;
               }
          }
          return handled;
     }

     @Override
     protected void onPause() {
          super.onPause();
          // The scroll position and current track are saved whenever the screen leaves the
          // foreground.
          savePlaylistState();
          retainingInstance = false;
     }

     /**
      * Prepare dialogs for display, setting dynamic content.
      */
     @Override
     protected void onPrepareDialog(int id, Dialog dialog) {
          // Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the lookup for
          // pendingItem.
          super.onPrepareDialog(id, dialog);
          TextView textView;

          switch (id) {
               case 2:
                    if (showingTrackInfo) {
                         if (trackInfoView != null) {
                              textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                              if (textView != null) {
                                   // An empty or missing title shows the track_has_no_title text
                                   // instead.
                                   String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                     trackInfoTitle : getString(R.string.track_has_no_title);
                                   textView.setText(title);
                              }

                              View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                              View artistLine = trackInfoView.findViewById(R.id.artist_line);
                              TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                              // Each field group of heading, divider and text is shown only when
                              // its value is non-empty and hidden with GONE otherwise, so empty
                              // fields take no space.
                              if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                   if (artistHeading != null) {
                                        artistHeading.setVisibility(View.VISIBLE);
                                   }
                                   if (artistLine != null) {
                                        artistLine.setVisibility(View.VISIBLE);
                                   }
                                   if (infoView != null) {
                                        infoView.setText(trackInfoArtist);
                                        infoView.setVisibility(View.VISIBLE);
                                   }
                              } else {
                                   if (artistHeading != null) {
                                        artistHeading.setVisibility(View.GONE);
                                   }
                                   if (artistLine != null) {
                                        artistLine.setVisibility(View.GONE);
                                   }
                                   if (infoView != null) {
                                        infoView.setVisibility(View.GONE);
                                   }
                              }

                              View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                              View albumLine = trackInfoView.findViewById(R.id.album_line);
                              TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                              if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                   if (albumHeading != null) {
                                        albumHeading.setVisibility(View.VISIBLE);
                                   }
                                   if (albumLine != null) {
                                        albumLine.setVisibility(View.VISIBLE);
                                   }
                                   if (albumView != null) {
                                        albumView.setText(trackInfoAlbum);
                                        albumView.setVisibility(View.VISIBLE);
                                   }
                              } else {
                                   if (albumHeading != null) {
                                        albumHeading.setVisibility(View.GONE);
                                   }
                                   if (albumLine != null) {
                                        albumLine.setVisibility(View.GONE);
                                   }
                                   if (albumView != null) {
                                        albumView.setVisibility(View.GONE);
                                   }
                              }

                              View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                              View yearLine = trackInfoView.findViewById(R.id.year_line);
                              TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                              if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                   if (yearHeading != null) {
                                        yearHeading.setVisibility(View.VISIBLE);
                                   }
                                   if (yearLine != null) {
                                        yearLine.setVisibility(View.VISIBLE);
                                   }
                                   if (yearView != null) {
                                        yearView.setText(trackInfoYear);
                                        yearView.setVisibility(View.VISIBLE);
                                   }
                              } else {
                                   if (yearHeading != null) {
                                        yearHeading.setVisibility(View.GONE);
                                   }
                                   if (yearLine != null) {
                                        yearLine.setVisibility(View.GONE);
                                   }
                                   if (yearView != null) {
                                        yearView.setVisibility(View.GONE);
                                   }
                              }

                              View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                              View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                              TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                              if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                   if (shoutcastHeading != null) {
                                        shoutcastHeading.setVisibility(View.VISIBLE);
                                   }
                                   if (shoutcastLine != null) {
                                        shoutcastLine.setVisibility(View.VISIBLE);
                                   }
                                   if (shoutcastView != null) {
                                        shoutcastView.setText(trackInfoShoutcast);
                                        shoutcastView.setVisibility(View.VISIBLE);
                                   }
                              } else {
                                   if (shoutcastHeading != null) {
                                        shoutcastHeading.setVisibility(View.GONE);
                                   }
                                   if (shoutcastLine != null) {
                                        shoutcastLine.setVisibility(View.GONE);
                                   }
                                   if (shoutcastView != null) {
                                        shoutcastView.setVisibility(View.GONE);
                                   }
                              }

                              View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                              View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                              TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                              if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                                   if (descriptionHeading != null) {
                                        descriptionHeading.setVisibility(View.VISIBLE);
                                   }
                                   if (descriptionLine != null) {
                                        descriptionLine.setVisibility(View.VISIBLE);
                                   }
                                   if (descriptionView != null) {
                                        descriptionView.setText(trackInfoDescription);
                                        descriptionView.setVisibility(View.VISIBLE);

                                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                        if (scrollView != null) {
                                             // The scroll is posted because the text has not been
                                             // laid out yet, so scrolling at once would have no
                                             // height to scroll within.
                                             scrollView.post(new Runnable() {
                                                  @Override
                                                  public final void run() {
                                                       scrollView.scrollTo(0, trackInfoScrollY);
                                                  }
                                             });
                                        }
                                   }
                              } else {
                                   if (descriptionHeading != null) {
                                        descriptionHeading.setVisibility(View.GONE);
                                   }
                                   if (descriptionLine != null) {
                                        descriptionLine.setVisibility(View.GONE);
                                   }
                                   if (descriptionView != null) {
                                        descriptionView.setVisibility(View.GONE);
                                   }
                              }
                         }
                    }
                    break;
               case 3:
                    // The lookup depends on the item: live streams fetch stream status, assets
                    // read tags from the packaged file, and other items fetch info from their uri.
                    AudioItem item = pendingItem;
                    if (item != null) {
                         if (item.type.isLiveStream()) {
                              // A stream whose URL equals lastHtml is shown with StreamStatus.empty()
                              // and no new fetch.
                              if (isNewHtml(item.uri)) {
                                   pendingItem = item;
                                   TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                                   MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                                   pendingTask = streamTask;
                                   streamTask.execute(new String[] {item.uri});
                              } else {
                                   showTrackInfo(item, StreamStatus.empty());
                              }
                         } else {
                              pendingItem = item;
                              final AudioItem trackItem = item;
                              TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, trackItem);
                              // Assets are opened through an AssetFileDescriptor and read by
                              // AssetInfoTask; every result goes to TrackInfoReadyCallback.
                              if (item.isAsset()) {
                                   AssetInfoTask assetTask = new AssetInfoTask(listener);
                                   pendingTask = assetTask;
                                   try {
                                        String url = item.uri;
                                        // Asset paths are relative to the playlist folder when one
                                        // is set. An empty folder means the asset root. The list is not
                                        // loaded yet when a turned screen shows this again.
                                        String folder = (playlist != null) ? playlist.folder : "Audio452107/playlist_878680_495624_452107";
                                        if ((folder != null) && !"".equals(folder)) {
                                             url = folder + "/" + url;
                                        }
                                        AssetFileDescriptor afd = getAssets().openFd(url);
                                        assetTask.execute(new AssetFileDescriptor[] {afd});
                                   } catch (IOException e) {
                                        // When openFd fails, the lookup is dropped and the
                                        // fallback runnable shows a dialog with just the title and
                                        // description.
                                        e.printStackTrace();
                                        pendingTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                             handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                                        }
                                   }
                              } else {
                                   StreamInfoTask fetchTask = new StreamInfoTask(listener);
                                   pendingTask = fetchTask;
                                   fetchTask.execute(new String[] {item.uri});
                              }
                         }
                    } else {
                         // No pending item means nothing to look up. The dialog is removed, with the
                         // error toast, after onPrepareDialog returns.
                         if (handler != null) {
                              handler.post(new TrackInfoErrorRunnable(this));
                         }
                    }
                    break;
          }
     }

     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          // The checked submenu entries follow the saved shuffle and repeat modes each time the
          // menu is shown.
          MenuItem item = menu.findItem(R.id.shuffle_mode);
          if (item != null) {
               SubMenu subMenu = item.getSubMenu();
               if (subMenu != null) {
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    int id;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                         id = R.id.shuffle_mode_off;
                    } else {
                         id = R.id.shuffle_mode_on;
                    }
                    item = subMenu.findItem(id);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }

          item = menu.findItem(R.id.repeat_mode);
          if (item != null) {
               SubMenu subMenu = item.getSubMenu();
               if (subMenu != null) {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    // repeat_mode_off stays the default for any mode not listed in the switch.
                    int id = R.id.repeat_mode_off;
                    switch (mode) {
                         case OFF:
                              id = R.id.repeat_mode_off;
                              break;
                         case ALL_TRACKS:
                              id = R.id.repeat_mode_all;
                              break;
                         case ONE_TRACK:
                              id = R.id.repeat_mode_single;
                              break;
                    }
                    item = subMenu.findItem(id);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }
          return super.onPrepareOptionsMenu(menu);
     }

     /*
      * Here we handle the results of the storage permission requests made before
      * setting a sound.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
          // The request code tells the sound type and pendingRequestExtra holds the row position;
          // a denied or empty result sets nothing.
          switch (requestCode) {
               case REQUEST_SET_RINGTONE:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    /*
                     * Permission was granted. Go set the sound requested by the user earlier.
                     */
                         setAsSystemSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
               case REQUEST_SET_NOTIFICATION_SOUND:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                         /*
                          * Permission was granted. Go set the sound requested by the user earlier.
                          */
                         setAsSystemSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
               case REQUEST_SET_ALARM_SOUND:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                         /*
                          * Permission was granted. Go set the sound requested by the user earlier.
                          */
                         setAsSystemSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                    }
                    break;
               default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
          }
          // The stored request is cleared after every result, including requests handled by super.
          pendingRequestCode = REQUEST_NONE;
          pendingRequestExtra = REQUEST_NONE;
     }

     @Override
     protected void onRestart() {
          super.onRestart();

          // Only playlists that can be expanded are refreshed on restart: EXPANDED re-expands,
          // SAVED reloads a file up to 24 hours old, and other statuses do nothing.
          if (playlistExpandable) {
               AdLoader.refresh();
               PlaylistStatus status = Audio452107_PlaylistManager.getStatus(this);
               if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
               } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(OFFLINE_MAX_MILLISECS);
               }
          }
     }

     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState) {
          super.onRestoreInstanceState(savedInstanceState);
     }

     @Override
     protected void onResume() {
          super.onResume();
     }

     @Override
     public Object onRetainCustomNonConfigurationInstance() {
          // Set before returning the retained object, and cleared again in onPause.
          retainingInstance = true;
          return super.onRetainCustomNonConfigurationInstance();
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);

          // pendingItem is stored only when a lookup is running, so onCreate can restore it and
          // dialog 3 can start it again.
          if (pendingItem != null) {
               outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingItem);
          }

          outState.putString(LAST_BAD7_HTML_TAG, lastHtml);

          outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
          // The details scroll position is captured only while dialog 2 is showing; otherwise
          // trackInfoScrollY is not written.
          if (showingTrackInfo) {
               if (trackInfoView != null) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                         trackInfoScrollY = scrollView.getScrollY();
                         outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                    }
               }
          }
          outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
          outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
          outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
          outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
          outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
          outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

          outState.putBoolean(REFRESH_PROGRESS_SHOWN_TAG, refreshProgressShown);
          outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
          outState.putBoolean(PLAYLIST_EXPANDABLE_TAG, playlistExpandable);

          outState.putString(STATUS_TEXT_TAG, statusText);
     }

     @Override
     protected void onStart() {
          super.onStart();

          // The player type is read again on each start.
          playerMode = PodcastPreferences.getPlayerType(this);

          /*
           * Bind to the AudioService. Then refresh the screen.
           */
          if (!serviceBound && !serviceBinding) {
               serviceBinding = true;
               Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START",
                 null, this, AudioService.class);
               intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
               // The START action intent binds the service and, with BIND_AUTO_CREATE, creates it
               // when it is not running.
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
               bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                 Context.BIND_AUTO_CREATE);
          }

          // Each receiver is registered once and set back to null in onStop, so repeated starts do
          // not register it twice.
          if (audioReceiver == null) {
               IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
               filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
               filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
               filter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
               filter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               audioReceiver = new AudioServiceReceiver();
               localBroadcastManager.registerReceiver(audioReceiver, filter);
          }

          if (ringtoneReceiver == null) {
               IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
               filter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               ringtoneReceiver = new SetRingtoneReceiver();
               localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
          }

          if (playlistReceiver == null) {
               IntentFilter filter = new IntentFilter(
                 "com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_LOADED");
               filter.addAction("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               filter.addAction("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_SAVED");
               filter.addAction("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               filter.addAction("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               playlistReceiver = new PlaylistManagerReceiver();
               localBroadcastManager.registerReceiver(playlistReceiver, filter);
          }

          // Controls show the idle state until onServiceConnected refreshes them with the
          // service's real state.
          refreshControls();
     }

     @Override
     protected void onStop() {
          super.onStop();
          // The pause blink ends with the screen; onServiceConnected starts it again.
          resetBlink();

          /*
           * Save the current playlist unless the playlist manager is already saving or
           * expanding it.
           */
          if (playlistExpandable &&
            !Audio452107_PlaylistManager.isSavingOrExpanding(this)) {
               savePlaylist();
          }

          // The cache scan reads activity fields in the background, so it is cancelled before the
          // services go away.
          if (cacheTask != null) {
               cacheTask.cancel(true);
               cacheTask = null;
          }

          /*
           * Unbind from the audio service.
           */
          if (serviceBound || serviceBinding) {
               // Unbinding also covers a bind that has not connected yet, so a later onStart can
               // bind again.
               unbindService(audioServiceConnection);
               serviceBound = false;
               serviceBinding = false;
          }

          if (cacheBound) {
               unbindService(cacheServiceConnection);
               cacheBound = false;
          }

          /*
           * Unregister our local broadcast receivers if we have them.
           */
          if (audioReceiver != null) {
               localBroadcastManager.unregisterReceiver(audioReceiver);
               audioReceiver = null;
          }

          if (ringtoneReceiver != null) {
               localBroadcastManager.unregisterReceiver(ringtoneReceiver);
               ringtoneReceiver = null;
          }

          if (playlistReceiver != null) {
               localBroadcastManager.unregisterReceiver(playlistReceiver);
               playlistReceiver = null;
          }

          // Views are dropped so the next refresh looks them up afresh.
          trackTitleView = null;
          seekBar = null;

          hideRefreshProgress();
     }

     // Colors the music controls with the toolbar swatch.
     @Override
     protected void onToolbarSwatchReady(int swatch, int statusBarColor) {
          // -1 means no swatch, which keeps the controls' background; statusBarColor still goes to
          // applyToolbarTheme, where -1 again means theme colors.
          if (swatch != -1) {
               toolbarColor = swatch;
               LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
               if (controlsPanel != null) {
                    controlsPanel.setBackgroundColor(toolbarColor);
               }
          }
          applyToolbarTheme(statusBarColor);
     }

     @Override
     protected void onUserLeaveHint() {

     }

     @Override
     protected void setContentView() {
          // Sets audio_main as this screen's layout.
          setContentView(R.layout.audio_main);
     }

     /**
      * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
      */
     static private final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
     static private final String LAST_BAD7_HTML_TAG = "LastBad7Html";
     static private final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
     static private final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
     static private final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
     static private final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
     static private final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
     static private final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
     static private final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
     static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
     static private final String STATUS_TEXT_TAG = "StatusText";
     /**
      * Key for refreshProgressShown.
      */
     static private final String REFRESH_PROGRESS_SHOWN_TAG = "StartProgressWhenActionReady";
     static private final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
     static private final String PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";

     /**
      * Cleared in onCreate and after each autoplay start; refreshList and onServiceConnected start
      * track 0 while it is true.
      */
     private boolean autoPlayPending;
     private boolean retainingInstance;

     /**
      * Save audio loop mode in preferences.
      *
      * @param repeatMode mode
      */
     private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
          // The enum's name() is stored so getSavedRepeatMode can rebuild it with valueOf; commit
          // writes synchronously.
          SharedPreferences prefs = getPrefs();
          if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
               }
          }
     }

     /**
      * Save play mode in preferences.
      *
      * @param shuffleMode mode
      */
     private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
          // Stored under PLAYLIST_MODE as the enum name, read back by getSavedShuffleMode.
          SharedPreferences prefs = getPrefs();
          if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
               }
          }
     }

     /**
      * The item whose info is being fetched; it is parcelled into the instance state so a
      * recreated dialog 3 can restart the lookup.
      */
     AudioItem pendingItem;
     int trackInfoScrollY;
     /**
      * The running lookup task, cancelled when the spinner dialog is cancelled and in onDestroy.
      */
     TrackInfoTask pendingTask;
     /**
      * Whether the refresh menu item is kept; saved across recreation.
      */
     private boolean needRefreshAction;
     /**
      * Whether the playlist needs loading or expanding rather than plain building from resources;
      * it decides saving in onStop and reloading in onRestart.
      */
     private boolean playlistExpandable;

     private MenuItem refreshMenuItem;
     /**
      * The trackInfo strings are the values shown in dialog 2 and are saved across recreation.
      */
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
     private View trackInfoView;

     /**
      * The last stream URL whose status page was missing or could not be parsed; isNewHtml skips a
      * new fetch for it, and volatile makes a write from another thread visible here.
      */
     volatile String lastHtml;

     private void applyToolbarTheme(int statusBarColor) {
          // With -1 the active color is the toolbar theme's primary text color, when the theme
          // attribute is found; otherwise the given status bar color is used.
          if (statusBarColor == -1) {
               int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
               if (theme != 0) {
                    Context themeContext = ThemeUtils.getThemedContext(this, theme);
                    activeColor = ThemeUtils.getPrimaryTextColor(themeContext);
               }
          } else {
               activeColor = statusBarColor;
          }
          // Inactive starts as the active color and becomes the theme's secondary text color,
          // derived from activeColor, when the theme is found.
          inactiveColor = activeColor;
          int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
          if (theme != 0) {
               Context themeContext = ThemeUtils.getThemedContext(this, theme);
               inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, activeColor);
          }

          ImageView view = (ImageView) findViewById(R.id.play);
          if (view != null) {
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          view = (ImageView) findViewById(R.id.pause);
          if (view != null) {
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          TextView textView = (TextView) findViewById(R.id.track_title);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }

          textView = (TextView) findViewById(R.id.time_current);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }

          view = (ImageView) findViewById(R.id.prev);
          if (view != null) {
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          view = (ImageView) findViewById(R.id.next);
          if (view != null) {
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          }

          // Shuffle and repeat indicators start in the inactive color; the update methods recolor
          // them for the actual modes.
          view = (ImageView) findViewById(R.id.indicator_shuffle);
          if (view != null) {
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }

          view = (ImageView) findViewById(R.id.indicator_repeat);
          if (view != null) {
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }

          textView = (TextView) findViewById(R.id.time_total);
          if (textView != null) {
               textView.setTextColor(activeColor);
          }
     }

     private void setAsSystemSound(final int position, final int type) {

          // Setting a sound needs mounted external storage, a playlist, a valid row, an item that
          // is not a live stream and, for ringtones, a phone radio; each failed check shows its
          // own toast.
          String state = Environment.getExternalStorageState();
          if (Environment.MEDIA_MOUNTED.equals(state)) {
               if (playlist != null) {
                    AudioItem item = null;
                    if (playlist.isValidIndex(position)) {
                         item = playlist.getItem(position);
                    }
                    if (item != null) {
                         if (item.type.isLiveStream()) {
                              Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                         } else {
                              if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                                   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                              } else {
                                   // SetRingtoneService gets the item, the playlist folder and the
                                   // sound type; its result arrives as a broadcast for
                                   // SetRingtoneReceiver.
                                   Intent intent = new Intent(this, SetRingtoneService.class);
                                   intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
                                   intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder);
                                   intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
                                   startService(intent);
                              }
                         }
                    } else {
                         Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                    }
               } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
          } else {
               Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                 getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
     }

     private void setCurrentTime(String timeStr) {
          // The view is looked up once and then reused from the field.
          if (currentTimeView == null) {
               currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
               currentTimeView.setText(timeStr);
          }
     }

     private void setTotalTime(String timeStr) {
          if (totalTimeView == null) {
               totalTimeView = (TextView) findViewById(R.id.time_total);
          }
          if (totalTimeView != null) {
               totalTimeView.setText(timeStr);
          }
     }

     private void setTrackTitle(String title) {
          // statusText keeps the shown title for the instance state and for the no_track checks in
          // refreshControls and the receiver.
          statusText = title;
          if (trackTitleView == null) {
               trackTitleView = (TextView) findViewById(R.id.track_title);
          }
          if (trackTitleView != null) {
               trackTitleView.setText(title);
          }
     }

     private void playTrack(int position) {
          if (playlist != null) {
               // The local current index moves even when nothing can be played, so the list
               // reflects the choice.
               playlist.setCurrentIndex(position);
          }
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          // The item is taken from the adapter at the same position; without an adapter, item or
          // service no play request is sent.
          AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
          if (item != null) {
               if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPlayAction(),
                      null, this, audioService.getClass());
                    intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
                    startService(intent);

                    // The title view is cleared so the next setTrackTitle looks it up again.
                    trackTitleView = null;

                    // When the service is not bound, the play intent is also used to bind, and
                    // onServiceConnected refreshes the controls; otherwise they are refreshed at
                    // once.
                    if (!serviceBound) {
                         serviceBinding = true;
                         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                         refreshControls();
                    }
               }
          }
     }

     private String buildNowPlayingText(AudioItem item) {
          // Example: title "Intro", album "Live" and author "Band" give "Intro (Live, Band)". With
          // isRemote the URL follows after a space. An empty title leaves just the URL, and
          // the result is always wrapped in listening_to.
          String text = "";
          if (item != null) {
               String title = item.title;
               if ((title != null) && (title.length() > 0)) {
                    String album = item.album;
                    String year = item.year;
                    String author = item.artist;
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasYear = (year != null) && (year.length() > 0);
                    boolean hasAuthor = (author != null) && (author.length() > 0);
                    if (hasAlbum || hasYear || hasAuthor) {
                         String nowPlayingText = title + " (";
                         if (hasAlbum) {
                              nowPlayingText = nowPlayingText + album;
                              if (hasYear) {
                                   nowPlayingText = nowPlayingText + ", " + year;
                              }
                              if (hasAuthor) {
                                   nowPlayingText = nowPlayingText + ", " + author;
                              }
                         } else if (hasYear) {
                              nowPlayingText = nowPlayingText + year;
                              if (hasAuthor) {
                                   nowPlayingText = nowPlayingText + ", " + author;
                              }
                         } else if (hasAuthor) {
                              nowPlayingText = nowPlayingText + author;
                         }
                         title = nowPlayingText + ")";
                    }
                    if (item.isRemote()) {
                         // For remote items the URL is appended, preceded by a space when a title
                         // exists.
                         text = ((title.length() > 0) ? title + " " : title) + item.uri;
                    } else {
                         text = title;
                    }
               } else {
                    String url = item.uri;
                    if ((url != null) && (url.length() > 0)) {
                         text = item.uri;
                    }
               }
          }

          return getString(R.string.listening_to, text);
     }

     private void checkPermissionAndSetSound(int requestCode, int position) {
          // The request is stored first because the permission dialogs answer asynchronously and
          // the callbacks read these fields.
          pendingRequestCode = requestCode;
          pendingRequestExtra = position;

          /*
           * First check our permission to write the file.
           */
          int permissionCheckResult = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
               // When Android asks for a rationale, the user confirms first; OK requests the
               // permission with the stored code, and Cancel or dismissing clears the request.
               if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio452107.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                          break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                          pendingRequestCode = REQUEST_NONE;
                                          pendingRequestExtra = REQUEST_NONE;
                                          break;
                                }

                           }
                      }, new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = REQUEST_NONE;
                                pendingRequestExtra = REQUEST_NONE;
                           }
                      });
               } else {
                    // Without a rationale the permission is requested at once; the answer arrives
                    // in onRequestPermissionsResult with the same code.
                    ActivityCompat.requestPermissions(this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      requestCode);
               }
          } else {
          /*
           * We have the required permissions. Go set the sound.
           */
               switch (requestCode) {
                    // Permission is already granted, so the sound is set now and the request is
                    // cleared.
                    case REQUEST_SET_RINGTONE:
                         setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                         break;
                    case REQUEST_SET_NOTIFICATION_SOUND:
                         setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                         break;
                    case REQUEST_SET_ALARM_SOUND:
                         setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                         break;
                    default:
                         break;
               }
               pendingRequestCode = REQUEST_NONE;
               pendingRequestExtra = REQUEST_NONE;
          }
     }

     private void requestWriteSettingsPermission(int requestCode, int position) {
          // The request is stored so onActivityResult can resume it after Settings.
          pendingRequestCode = requestCode;
          pendingRequestExtra = position;
          showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                 @Override
                 public final void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the write-settings page for this package; the result
                                // returns under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                                pendingRequestCode = REQUEST_NONE;
                                pendingRequestExtra = REQUEST_NONE;
                                break;
                      }

                 }
            }, new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                      pendingRequestCode = REQUEST_NONE;
                      pendingRequestExtra = REQUEST_NONE;
                 }
            });
     }

     private boolean isNewHtml(String streamUrl) {
          // A null URL returns false, so no fetch starts; a URL equal to lastHtml also returns
          // false.
          boolean result = false;
          if (streamUrl != null) {
               result = !streamUrl.equals(lastHtml);
          }
          return result;
     }

     /**
      * The tag lookup's helpers (TrackInfoReadyCallback, TrackInfoFallbackRunnable) call these
      * while they swap the progress dialog for the track info dialog. A finished lookup is no
      * longer pending, and the dialog opens scrolled to the top, as in showTrackInfo.
      */
     static void resetTrackInfo(Audio452107 activity) {
          activity.pendingTask = null;
          activity.pendingItem = null;
     }

     static void updateTrackInfoFields(Audio452107 activity) {
          activity.trackInfoScrollY = 0;
     }

     /**
      * Nothing to dismiss: the helpers have removed dialog 3 already, and onPrepareDialog fills
      * dialog 2 from the fields.
      */
     static void dismissTrackInfo(Audio452107 activity) {
     }

     void showTrackInfo(final AudioItem item, final StreamStatus info) {
          // The lookup is marked finished at once; the dialog swap is posted so it runs on the
          // handler's looper after the current callback returns.
          pendingTask = null;
          pendingItem = null;
          if (handler != null) {
               Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {
                         removeDialog(3);

                         StringBuilder sb;
                         // Any info other than StreamStatus.empty() adds the current song to the
                         // title and builds the listener summary. A status of 0 reads as offline.
                         if ((info != null) && (info != StreamStatus.empty())) {
                              String newline = System.getProperty("line.separator");
                              trackInfoTitle = item.title;
                              // Example: a title "Morning" with song "Tune" gives "Morning", two
                              // line breaks, then "Tune"; an empty song title leaves just
                              // "Morning".
                              if (info.getSongTitle().length() > 0) {
                                   trackInfoTitle += newline + newline + info.getSongTitle();
                              }
                              sb = new StringBuilder();
                              sb.append(getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                              sb.append(newline);
                              sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                              sb.append(newline);
                              sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                              sb.append(newline);
                              sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                              sb.append(newline);
                              sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                              trackInfoShoutcast = sb.toString();
                         } else {
                              trackInfoTitle = item.title;
                              trackInfoShoutcast = "";
                         }

                         // Stream info has no tag fields, so artist, album and year are blanked
                         // and the description comes from the item.
                         trackInfoArtist = "";
                         trackInfoAlbum = "";
                         trackInfoYear = "";
                         trackInfoDescription = item.description;
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(2);

                         isNewHtml(item.uri);
                    }
               };
               handler.post(runnable);
          }
     }

     private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
          // SHUFFLE only recolors the current drawable; the other modes also reset it to the plain
          // shuffle icon.
          ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
          if (button != null) {
               switch (shuffleMode) {
                    case SHUFFLE:
                         button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;
                    case SEQUENTIAL:
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
                    default:
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
               }
          }
     }

     private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
          // The local list is reshuffled when SHUFFLE is chosen; the mode is stored on the list
          // either way.
          if (playlist != null) {
               playlist.shuffleMode = shuffleMode;
               if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
               }
          }

          Playlist audioPlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
          if (audioPlaylist != null) {
               audioPlaylist.shuffleMode = shuffleMode;
               if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when its order differs from the local
                    // one, or when there is no local list.
                    boolean different = (playlist != null) ? !audioPlaylist.hasSameOrder(
                      playlist) : true;
                    if (different) {
                         audioPlaylist.shuffle();
                    }
               }
          }

          updateShuffleIndicator(shuffleMode);
          // The mode is saved so every later load or expansion reapplies it.
          saveShuffleMode(shuffleMode);

          if ((toastText != null) && (toastText.length() > 0)) {
               showToast(toastText);
          }
     }

     private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
          // ONE_TRACK uses the repeat-one icon and active color; OFF and unknown modes use the
          // plain icon and inactive color.
          ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
          if (view != null) {
               switch (repeatMode) {
                    case OFF:
                         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
                    case ALL_TRACKS:
                         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;
                    case ONE_TRACK:
                         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                         break;
                    default:
                         view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                         break;
               }
          }
     }

     private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
          // The service is told directly, and the local playlist and preferences are updated even
          // without a service.
          if (audioService != null) {
               audioService.setRepeatMode(repeatMode);
          }

          if (playlist != null) {
               playlist.repeatMode = repeatMode;
          }

          updateRepeatIndicator(repeatMode);
          saveRepeatMode(repeatMode);

          if ((toastText != null) && (toastText.length() > 0)) {
               showToast(toastText);
          }
     }

     private void showConfirmDialog(String message,
       DialogInterface.OnClickListener responseListener,
       DialogInterface.OnCancelListener cancelListener) {
          // One listener handles both buttons and tells them apart by the which argument;
          // cancelling the dialog goes to the cancel listener.
          new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, responseListener)
            .setNegativeButton(android.R.string.cancel, responseListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
     }

     private void updatePlayPauseButtons(boolean isPlaying) {

          // The pause button shows only while this screen's own playlist is playing, and the play
          // button shows in all other cases.
          boolean ourPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();

          if (playButton == null) {
               playButton = (ImageButton) findViewById(R.id.play);
          }
          if (playButton != null) {
               if (ourPlaylistIsPlaying) {
                    playButton.setVisibility(View.GONE);
               } else {
                    playButton.setVisibility(View.VISIBLE);
               }
          }

          if (pauseButton == null) {
               pauseButton = (ImageButton) findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               if (ourPlaylistIsPlaying) {
                    pauseButton.setVisibility(View.VISIBLE);
               } else {
                    pauseButton.setVisibility(View.GONE);
               }
          }
     }

     private void showToast(String msg) {
          // Null or empty messages are ignored.
          if ((msg != null) && (msg.length() > 0)) {
               if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
               if (toast != null) {
                    toast.setText(msg);
                    toast.show();
               }
          }
     }


     /*
      * Brings the cache state of each playlist track up to date with the cached files
      * and the player state.
      */
     final class PlaylistCacheTask extends AsyncTask {
          /**
           * The scan reads playlist and service fields of the activity on a background thread and
           * reports whether any cache entry changed.
           */
          Audio452107 activity;

          @Override
          protected Boolean doInBackground(Object... args) {
               Playlist currentPlaylist = activity.playlist;
               boolean cacheChanged = false;
               if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                    boolean storageAvailable = CacheSettings.isStorageAvailable();
                    boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                    // With the audio service bound, the scan also updates the play state of the
                    // current track; without it only downloaded files are checked.
                    if (activity.audioService != null) {
                         boolean isPlayingSameList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                         // When another list is playing, the current item is replaced by an empty
                         // item for the isSameAs comparisons below.
                         AudioItem currentItem = isPlayingSameList ?
                           activity.audioService.getCurrentItem() : AudioItem.empty();
                         int count = activity.playlist.size();
                         for (int i = 0; i < count; ++i) {
                              // A cancelled task stops at the next row, and its result is ignored
                              // in onPostExecute.
                              if (isCancelled()) {
                                   break;
                              }

                              AudioItem item = activity.playlist.getItem(i);
                              if (item != null) {
                                   String url = item.uri;
                                   boolean isCurrent = item.isSameAs(currentItem);

                                   if (activity.audioCacheService.contains(url)) {
                                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                        // An entry marked downloaded whose file is missing, or
                                        // whose storage is unavailable, loses the mark.
                                        if (cacheItem.downloaded) {
                                             boolean fileValid = storageAvailable &&
                                               activity.cachedFileExists(cacheItem.fileName);
                                             if (!fileValid) {
                                                  activity.audioCacheService.setDownloaded(url, false);
                                                  cacheChanged = true;
                                             }
                                        } else {
                                             // An entry in DOWNLOADED state but not marked gets
                                             // the mark back when its file exists, and returns to
                                             // NONE when it does not.
                                             if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                  boolean fileValid = storageAvailable &&
                                                    activity.cachedFileExists(cacheItem.fileName);
                                                  if (fileValid) {
                                                       activity.audioCacheService.setDownloaded(url, true);
                                                  } else {
                                                       activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                                  }
                                                  cacheChanged = true;
                                             }
                                        }

                                        CacheItem.CacheState newState = cacheItem.state;
                                        // Queued entries start downloading when downloads are
                                        // allowed, except for items that cannot be downloaded and
                                        // live streams.
                                        if (downloadAllowed && (newState == CacheItem.CacheState.QUEUED)) {
                                             // Start queued downloads of tracks that are not live streams.
                                             if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                  activity.audioCacheService.download(item.uri);
                                             }
                                        } else if ((newState == CacheItem.CacheState.PLAYING) ||
                                          (newState == CacheItem.CacheState.STREAMING)) {
                                             // A PLAYING or STREAMING entry that is not the
                                             // current track of the list being played is set to
                                             // STOPPED.
                                             if (!isPlayingSameList || !isCurrent) {
                                                  activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                                  cacheChanged = true;
                                             }
                                        }
                                   }

                                   // The current track's state follows the service: STREAMING or
                                   // PLAYING while playing, PAUSED when paused, and no change
                                   // otherwise.
                                   if (isPlayingSameList && isCurrent) {
                                        CacheItem.CacheState newState;
                                        if (activity.audioService.isPlaying()) {
                                             if (activity.audioService.isStreaming()) {
                                                  newState = CacheItem.CacheState.STREAMING;
                                             } else {
                                                  newState = CacheItem.CacheState.PLAYING;
                                             }
                                        } else if (activity.audioService.isPaused()) {
                                             newState = CacheItem.CacheState.PAUSED;
                                        } else {
                                             continue;
                                        }
                                        activity.audioCacheService.setState(url, newState);
                                        cacheChanged = true;
                                   }
                              }
                         }
                    } else {
                         int count = activity.playlist.size();
                         for (int i = 0; i < count; ++i) {
                              if (isCancelled()) {
                                   break;
                              }

                              AudioItem item = activity.playlist.getItem(i);
                              if (item != null) {
                                   String url = item.uri;

                                   if (activity.audioCacheService.contains(url)) {
                                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                        if (cacheItem.downloaded) {
                                             boolean fileValid = storageAvailable &&
                                               activity.cachedFileExists(cacheItem.fileName);
                                             if (!fileValid) {
                                                  activity.audioCacheService.setDownloaded(url, false);
                                                  cacheChanged = true;
                                             }
                                        } else {
                                             if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                  boolean fileValid = storageAvailable &&
                                                    activity.cachedFileExists(cacheItem.fileName);
                                                  if (fileValid) {
                                                       activity.audioCacheService.setDownloaded(url, true);
                                                  } else {
                                                       activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                                  }
                                                  cacheChanged = true;
                                             }
                                        }
                                   }
                              }
                         }
                    }
               } else if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
               }

               // The flag is boxed because the raw AsyncTask passes its result as an Object.
               return new Boolean(cacheChanged);
          }

          @Override
          protected void onCancelled() {
          }

          @Override
          protected void onPostExecute(Object result) {
               Boolean changedResult = (Boolean) result;
               boolean cacheChanged = changedResult.booleanValue();
               // Rows are redrawn only for a scan that was not cancelled and changed something.
               if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
               }
          }
     }

     /*
      * Receives the results of loading, expanding and saving the playlist.
      */
     public class PlaylistManagerReceiver extends BroadcastReceiver {
          /**
           * Handles the manager's broadcasts, replacing the playlist after a load or expansion and
           * keeping the service and the indicators in step.
           */
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               if ("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_LOADED"
                 .equals(action)) {
                    // Worked out before playlist is replaced, so it compares the service with the
                    // old list's id; a service with no list also counts.
                    boolean playingThisPlaylist = (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().hasSameId(playlist));

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    Playlist newPlaylist = Audio452107_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                         // The loaded playlist isn't null
                         playlist = newPlaylist;
                         // Saved modes override whatever the loaded file holds.
                         playlist.repeatMode = repeatMode;
                         playlist.shuffleMode = shuffleMode;
                         syncServicePlaylist(playlist);
                         refreshList();
                         updateShuffleIndicator(getSavedShuffleMode());
                         updateRepeatIndicator(getSavedRepeatMode());

                         // The loaded list is written back with the new modes.
                         savePlaylist();
                         if (playingThisPlaylist) {
                              audioService.setPlaylist(playlist);
                              audioService.resumePosition = 0;
                         }
                         refreshControls();

                         if ((audioService != null) && isPlayingThisPlaylist()) {
                              if ((audioService.getState() == AudioService.PlaybackState.Paused) &&
                                (blinkHelper != null)) {
                                   blinkHelper.start();
                              }
                         }
                    }
               } else if ("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals(action)) {
                    // A missing or too old file leads to a fresh expansion from the resources.
                    expandPlaylist();
               } else if ("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                 .equals(action)) {
                    boolean playingThisPlaylist = (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().hasSameId(playlist));

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    Playlist newPlaylist = Audio452107_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                         playlist = newPlaylist;
                         playlist.repeatMode = repeatMode;
                         playlist.shuffleMode = shuffleMode;
                         syncServicePlaylist(playlist);
                         refreshList();
                         updateShuffleIndicator(getSavedShuffleMode());
                         updateRepeatIndicator(getSavedRepeatMode());
                         if (playingThisPlaylist) {
                              audioService.setPlaylist(playlist);
                              audioService.resumePosition = 0;
                         }
                    }

                    // The refresh spinner is hidden whether or not a playlist came back.
                    hideRefreshProgress();
               } else if ("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.PLAYLIST_SAVED"
                 .equals(action)) {

               } else if ("com.valnetia.suaraheroml.Audio452107.PlaylistManager.broadcast.ERROR"
                 .equals(action)) {
                    String statusName = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                         // The status extra is the name of a PlaylistStatus constant; only an
                         // expansion error needs the spinner hidden.
                         PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                         switch (status) {
                              case ERROR_EXPANDING:
                                   hideRefreshProgress();
                                   break;
                              case ERROR_LOADING:
                                   break;
                              case ERROR_SAVING:
                                   break;
                         }
                    }
               }
          }
     }

     /*
      * Receives the results of setting a ringtone, notification sound or alarm sound.
      */
     public class SetRingtoneReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               if ("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET"
                 .equals(action)) {

               } else if ("com.valnetia.suaraheroml.SetRingtoneService.ERROR"
                 .equals(action)) {

               }
          }
     }

     public class AudioCacheServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
          }
     }

     /*
      * Receives state, position, now playing text and error broadcasts from the audio service.
      */
     public class AudioServiceReceiver extends BroadcastReceiver {
          /**
           * Broadcasts from the service while it plays another list are ignored, so this screen's
           * controls stay idle.
           */
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();

               if (!isPlayingThisPlaylist()) {
                    return;
               }

               if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED"
                 .equals(action)) {
                    String state = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                    intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                         case Stopped:
                              // Stopped resets the seek bar and times, shows the play button and
                              // clears the title unless it is already no_track.
                              if (seekBar == null) {
                                   seekBar = (SeekBar) findViewById(R.id.seekbar);
                              }
                              if (seekBar != null) {
                                   seekBar.setProgress(0);
                              }
                              setCurrentTime("0:00");
                              updatePlayPauseButtons(false);

                              resetBlink();
                              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                   setTrackTitle("");
                              }
                              break;
                         case Preparing:
                              // Preparing shows the new track's title, shows the pause button and
                              // resets the position.
                              if (audioService != null) {
                                   setTrackTitle(audioService.getNowPlayingText());
                              }
                              updatePlayPauseButtons(true);

                              resetBlink();

                              if (seekBar != null) {
                                   seekBar.setProgress(0);
                              }
                              setCurrentTime("0:00");

                              break;
                         case Playing:
                              // Playing refreshes all controls, which also restarts the one-second
                              // tick.
                              refreshControls();
                              updatePlayPauseButtons(true);

                              resetBlink();

                              break;
                         case Paused:
                              // Paused shows the play button and starts blinking the current time.
                              updatePlayPauseButtons(false);

                              if (blinkHelper != null) {
                                   blinkHelper.start();
                              }
                              break;
                    }

                    // Rows redraw after every state change so their play state matches.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
               } else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED"
                 .equals(action)) {
                    if (seekBar != null) {
                         // The seek position extra defaults to 0 when missing.
                         int seekPosition = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                         seekBar.setProgress(seekPosition);
                         setCurrentTime(TimeFormatter.format(seekPosition));
                    }
               } else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the service is stopped, any other title
                    // is blanked unless no_track is already showing.
                    if ((text == null) || (text.length() == 0)) {
                         text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                              (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                              ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                         text = "";
                    }
                    setTrackTitle(text);
               } else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED"
                 .equals(action)) {

               } else if ("com.valnetia.suaraheroml.broadcast.ERROR"
                 .equals(action)) {
                    // An error message from the service replaces the track title.
                    String errorMsg = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                         setTrackTitle(errorMsg);
                    }

               }
          }
     }

     /**
      * Receives stream status for a live stream; a result opens the details dialog through
      * showTrackInfo.
      */
     static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

          final Audio452107 hostActivity;
          final AudioItem audioItem;

          TrackInfoResultListener(Audio452107 hostActivity, AudioItem audioItem) {
               this.hostActivity = hostActivity;
               this.audioItem = audioItem;
          }

          @Override
          public void onResult(StreamStatus trackInfo) {
               hostActivity.showTrackInfo(audioItem, trackInfo);
          }

          @Override
          public void onError(String url, int errorCode) {
               // Codes -1 and -3 keep the url in lastHtml. Code 0 and any other code are
               // ignored.
               switch (errorCode) {
                    case 0:
                         break;

                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                    case MetadataFetchTask.ERROR_NOT_PARSEABLE:
                         hostActivity.lastHtml = url;
                         break;

               }
          }

     }

     /**
      * Receives tags read by the asset or uri tasks and fills the dialog fields; a null TrackInfo
      * leaves artist, album and year empty.
      */
     static final class TrackInfoReadyCallback implements TrackInfoCallback {

          final Audio452107 hostActivity;
          final AudioItem audioItem;

          TrackInfoReadyCallback(Audio452107 activity, AudioItem audioItem) {
               this.hostActivity = activity;
               this.audioItem = audioItem;
          }

          @Override
          public void onTrackInfo(TrackInfo trackInfo) {
               // The spinner is removed and the lookup cleared before showDialog(2), so only one
               // of the two dialogs is up at a time.
               hostActivity.removeDialog(3);
               Audio452107.resetTrackInfo(hostActivity);
               hostActivity.trackInfoTitle = audioItem.title;
               if (trackInfo != null) {
                    hostActivity.trackInfoArtist = trackInfo.artist;
                    hostActivity.trackInfoAlbum = trackInfo.album;
                    hostActivity.trackInfoYear = trackInfo.year;
               } else {
                    hostActivity.trackInfoArtist = "";
                    hostActivity.trackInfoAlbum = "";
                    hostActivity.trackInfoYear = "";
               }
               hostActivity.trackInfoShoutcast = "";
               hostActivity.trackInfoDescription = audioItem.description;
               Audio452107.updateTrackInfoFields(hostActivity);
               hostActivity.showingTrackInfo = true;
               Audio452107.dismissTrackInfo(hostActivity);
               hostActivity.showDialog(2);
          }

     }

     /**
      * Posted when the asset file cannot be opened; shows the details dialog with only the item's
      * title and description.
      */
     static final class TrackInfoFallbackRunnable implements Runnable {

          final Audio452107 hostActivity;
          final AudioItem audioItem;

          TrackInfoFallbackRunnable(Audio452107 activity, AudioItem audioItem) {
               this.hostActivity = activity;
               this.audioItem = audioItem;
          }

          @Override
          public void run() {
               hostActivity.removeDialog(3);
               Audio452107.resetTrackInfo(hostActivity);
               Audio452107.dismissTrackInfo(hostActivity);
               hostActivity.trackInfoTitle = audioItem.title;
               hostActivity.trackInfoArtist = "";
               hostActivity.trackInfoAlbum = "";
               hostActivity.trackInfoYear = "";
               hostActivity.trackInfoShoutcast = "";
               hostActivity.trackInfoDescription = audioItem.description;
               Audio452107.updateTrackInfoFields(hostActivity);
               hostActivity.showingTrackInfo = true;
               hostActivity.showDialog(2);
          }

     }
}
