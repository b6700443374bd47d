/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService, caching through a bound
 * AudioCacheService and list loading, expansion and saving through Audio452099_PlaylistManager.
 * onCreate either builds the playlist at once from resource arrays or asks the manager to load it,
 * and the result comes back as a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop undoes all of this and saves the list. onServiceConnected reconciles
 * the activity's playlist with the service's before any pending track is played. The playlist, the
 * service references, the pending permission pair and the track-info fields are shared by all
 * callbacks, and several of them are saved in the instance Bundle so dialogs survive a rotation.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for all three roles when it
 * creates the adapter.
 */
public class Audio452099 extends AndromoActivity
                         implements  View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    //
    // Constants
    //

    private static final int INFODIALOG_ID                          = 2;
    /**
     * Managed dialog ids for showDialog and onCreateDialog. The progress dialog stays up while a
     * track-info lookup runs, and showTrackInfoAsync removes it and shows the info dialog in its
     * place.
     */
    private static final int PROGRESSDIALOG_ID                      = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as the group
     * id and the playlist index as the item id, so onContextItemSelected switches on getGroupId()
     * and reads the track position from getItemId().
     */
    private static final int MENU_SET_RINGTONE                      = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND            = 2;
    private static final int MENU_SET_ALARM_SOUND                   = 3;
    private static final int MENU_SHARE                             = 4;
    private static final int MENU_TRACKINFO                         = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_SETTINGS                       = 50;

    /**
     * Further group ids handled by onContextItemSelected under the same scheme: the group selects
     * the action and the item id is the playlist index.
     */
    private static final int MENU_PLAY_AND_CACHE_TRACK             = 11;
    private static final int MENU_DOWNLOAD_TRACK                   = 12;
    private static final int MENU_CANCEL_DOWNLOAD_TRACK            = 13;
    private static final int MENU_PLAY_TRACK                       = 14;
    private static final int MENU_PLAY_STREAM2                     = 15;
    private static final int MENU_PAUSE_TRACK                      = 16;
    private static final int MENU_STOP_TRACK                       = 17;
    private static final int MENU_PLAY_HIGH_PRIORITY_TRACK         = 18;
    private static final int MENU_DELETE_TRACK_FROM_CACHE          = 19;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Member variables
    //

    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the current track and to read the first fully visible row, which
     * saveListState stores under "listIndex" and refreshList restores.
     */
    protected LinearLayoutManager layoutManager;

    // Data members

    private Playlist playlist;

    // Settings

    int sourceId = -1;
    /**
     * True when the track resources call for the playlist manager; the list is then loaded or
     * expanded asynchronously and saved on stop. When false, onCreate builds the list directly
     * from resources. The value is kept in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareItemShown = true;

    /**
     * These four flags decide which entries onCreateContextMenu adds, and onContextItemSelected
     * checks them again before acting on a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Toolbar refresh

    private boolean progressWhenReady;
    /**
     * refreshNeeded keeps the refresh item in the options menu. progressWhenReady records a
     * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
     * once refreshItem is found.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    // Current track information

    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; together with
     * bindRequested it decides whether onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onServiceConnected and refreshList both check it and clear it.
     */
    private boolean startPending;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause.
     */
    private boolean retained;
    /**
     * Each receiver is non-null only while it is registered with localBroadcastManager; onStart
     * creates them and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text put into the track title view, saved in the Bundle so the title comes back after a
     * rotation.
     */
    private String statusText;

    // Media player

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * before onServiceConnected arrives; onStop unbinds when either this flag or serviceBound is
     * set.
     */
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post the swap from the progress dialog to the info dialog, so
     * the swap runs after the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
     * once, by whichever of onServiceConnected or refreshList first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    // Cached tracks

    private boolean cacheServiceBound;
    /**
     * The running cache sync task, cancelled and replaced by startCacheSync and cancelled in
     * onStop; playlistLoader is cleared when the cache service disconnects.
     */
    private AudioCacheService cacheService;
    private Audio452099.CacheSyncTask cacheTask;
    private CacheConnectionTask playlistLoader;

    // Toast

    private Toast toast = null;

    // Track info

    private View infoView;
    /**
     * Contents of the track-info dialog. fillTrackInfo writes them, onPrepareDialog copies them
     * into the views, and the Bundle carries them across a rotation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog; onSaveInstanceState reads it from the live view only
     * while the dialog is showing, and onPrepareDialog applies it after layout.
     */
    int infoScrollY;
    /**
     * True while the info dialog is open; it is saved in the Bundle so onCreate can reopen the
     * dialog, and the OK button and cancelling both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; a non-null value means a lookup is in progress. It is
     * parcelled into the Bundle so the lookup can restart after a rotation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewFailure; a live stream whose URI equals it skips the metadata fetch. It
     * is saved in the Bundle under "LastBad7Html".
     */
    volatile String lastBadUrl;

    // Permissions

    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm): the playlist
     * position waiting for a permission grant. Both are set together, cleared together, and -1
     * means nothing is pending.
     */
    private int pendingPlaylistPosition = -1;

    // Colors and theme

    private int iconColor = 0xDFFFFFFF;
    /**
     * Icon and indicator tints; applyThemeColors replaces both, and updateShuffleIndicator and
     * updateRepeatIndicator choose between them to mark a mode as on or off.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;

    // UI controls

    private SeekBar seekBar;
    /**
     * Views looked up lazily and cached. onStop drops titleView and seekBar so the next lookup
     * finds the current views.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    //---------------------------------------------------------------------------------------------

    //
    // Component class to interface with the player service
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds; the binder's serviceReference yields
        // the AudioService. The order matters: the controls are refreshed first, then the
        // playlists are reconciled, and only then is a pending track played, because playTrack
        // hands this.playlist to the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Called before reconciliation, so isPlayingCurrent still compares the service's
            // playlist with the activity's own.
            updatePlaybackUi();

            // Show the current time in blinking mode if it is paused

            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconcile the two playlists. If the service already holds a non-empty playlist that
            // hasSameId this one, adopt the service's instance so both sides share index and state.
            // Otherwise hand this activity's playlist to the service. In both cases autoplay is
            // switched off, so binding alone never starts playback.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as none and is replaced by the activity's. A
                // non-empty playlist with a different id is left in place, because the service is
                // playing something else.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so the rows show the
                        // index and state that the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack takes priority over startPending, and both are cleared so a later
                // reconnection does not start playback again. For example, AutoPlayTrack = 3 in
                // the launch intent plays index 3 on the first connection only.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Runs even without a playlist, because the shuffle and repeat modes are read from
            // preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Connection to the audio cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Loads the shared "audio_cache.dat" before switching to this activity's own file,
            // then syncs. startCacheSync does nothing while the playlist is still null;
            // refreshList calls it again once the list arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Set the names of the cache files

            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchTo("Audio452099_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags change here; cacheService keeps its last reference.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time while paused

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the paused time shows on one tick and hides on the
            // next; stopBlink forces it back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while playing. It reschedules itself only while
            // isPlaying() is true, so it stops by itself on pause or stop, and updatePlaybackUi
            // posts it again when playback resumes.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means no position is known: the bar receives -1, which ProgressBar
            // clamps into its range, and the time reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L); // trigger the next update
            }
        }
    };

    //
    // Handlers
    //

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored; any other index is handed to playTrack, which also checks
        // that the adapter has an item there.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Without a playlist or with an out-of-range index no entries are added, so no menu
        // appears.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem track = playlist.getItem(index);
        // Only a real track gets its title as the header and a track-info entry; a null item gets
        // the generic title and only the enabled sound and share entries.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; hasTelephony reports true when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Callbacks
    //

    @Override
    public void onClick(View view) {
        // Dispatches on view id; an id with no matching branch does nothing.
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Pressed play button

        if (id == R.id.play) {
            // Hands the activity's playlist to the service and starts it with TRACK_INDEX set to
            // the current index, or 0 without a playlist. startService delivers the play action
            // even though the service is already bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        // Pressed pause button on current track

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service intents; nothing happens before the service
                // is connected.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        // Pressed stop button on current track

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        // Pressed the Previous track button

        } else if (id == R.id.prev) {

            // The service is playing this playlist: let it go back

            if (isPlayingCurrent()) {
                // When the service is on this playlist, the service itself moves back a track;
                // otherwise only the local selection moves and the list is redrawn, and no
                // playback starts.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            } else {

                // There is a playlist: select the previous track

                if (playlist != null) {
                    // Moves the local current index only; pressing play afterwards starts the
                    // newly selected track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                // There is no playlist

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        // Pressed the Next track button

        } else if (id == R.id.next) {

            // The service is playing this playlist: let it skip to the next track

            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            } else {

                // There is a playlist: select the next track

                if (playlist != null) {
                    // MANUAL tells the playlist that the user moved it, as opposed to the end of a
                    // track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                // There is no playlist

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        // Pressed the Shuffle indicator button

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes, persisting the choice and showing it in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        // Pressed the Repeat indicator button

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step is applied to the service and
            // the playlist, persisted and toasted.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the item did not come from the playlist menu, so the base class
        // handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // On Android 6.0 and later the sound entries first need WRITE_SETTINGS; with it,
            // setSoundWithPermission checks storage permission next, and without it the system
            // settings screen is offered. The type id (1 ringtone, 2 notification, 3 alarm) later
            // becomes the permission request code.
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                // The selection is consumed even when the entry is disabled.
                return true;

            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case MENU_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is the track label; the app-name sentence is used
                            // only when the label comes back empty.
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Only records pendingItem and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog, which also runs when the dialog is re-created after a rotation.
            case MENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(PROGRESSDIALOG_ID);
                    }
                }
                return true;

            case MENU_PLAY_AND_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only downloadable, non-live tracks can be cached; for other tracks the
                    // selection is consumed and nothing happens.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator, so it
                        // never matches an earlier PendingIntent whose extras would be reused
                        // under flag 0.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452099_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
                        }

                        // Lets the player reload the playlist when it starts

                        Intent loadIntent = Audio452099_PlaylistManager.createLoadIntent(this, "Audio452099_playlist.json");
                        // The load intent is carried along so the player can reload this playlist
                        // from "Audio452099_playlist.json" when it starts after the download.
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                        // If no PendingIntent is obtained, the user is told and nothing is
                        // downloaded.
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request is sent as a DOWNLOAD intent with the play
                        // PendingIntent as its autoplay action.
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);

                            // Intent that starts playback once the download is done

                            downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case MENU_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A bound service downloads at once; otherwise a DOWNLOAD intent is sent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);

                        // Don't start playing when download finishes

                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case MENU_CANCEL_DOWNLOAD_TRACK:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            case MENU_PLAY_TRACK:
            // Both ids start the track through playTrack.
            case MENU_PLAY_STREAM2:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE_TRACK:
                // Pausing applies only when the row is the current track of the playlist the
                // service holds; otherwise the selection is consumed and nothing happens.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;

            case MENU_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;

            case MENU_PLAY_HIGH_PRIORITY_TRACK:
                // For the track the service is on, playback restarts from 0 and its cached
                // progress is reset. For any other track, only the cached progress is reset, which
                // needs the cache service. The list is redrawn when either branch ran.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case MENU_DELETE_TRACK_FROM_CACHE:
                // A bound cache service deletes directly; otherwise a DELETE intent with the track
                // URI is sent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returned from the system's write settings screen

        if (requestCode == REQUEST_SETTINGS) {

            // Check whether we have write permission yet

            if (!canWriteSettings()) {

                // Clear any pending permission request

                pendingPermissionRequest = -1;
                pendingPlaylistPosition = -1;

            } else if (pendingPermissionRequest != -1 && pendingPlaylistPosition != -1){

                // Check for external storage write permission, prompt if needed

                setSoundWithPermission(pendingPermissionRequest, pendingPlaylistPosition);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452099_activity_title);

        // The stub is inflated into the music_controls layout; NO_ID leaves the id that the layout
        // gives its root view in place.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // A button already cached in the field is not looked up again; each button found gets this
        // activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameResId(this);
        }
        boolean waitingForPlaylist = false;
        // An open info dialog or an unfinished lookup sets waitingForPlaylist, which makes the
        // load below use a maximum age of 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms).
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            waitingForPlaylist = showingTrackInfo;
            lastBadUrl = inState.getString("LastBad7Html");
            pendingItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForPlaylist = true;
            }

            infoTitle = inState.getString("TrackInfoTitle");
            infoAlbum = inState.getString("TrackInfoAlbum");
            infoArtist = inState.getString("TrackInfoArtist");
            infoYear = inState.getString("TrackInfoYear");
            infoShoutcast = inState.getString("TrackInfoShoutcast");
            infoDescription = inState.getString("TrackInfoDescription");
            infoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service is connected.
                setTrackTitle(statusText);
            }
            progressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Default handling

        startPending = false;
        // Only when the manager is not loading already. An expandable list turns on the refresh
        // item and requests a load; any other list is built here from four resource arrays and
        // shown. While a load is running, the flags are only restored on a fresh start, and the
        // spinner shows if the manager is expanding.
        if (!Audio452099_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452099_track_types, R.array.Audio452099_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = showingTrackInfo || waitingForPlaylist ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder id is used by expandPlaylist and as the asset-path fallback in
                // onPrepareDialog, so all three must stay equal.
                String id = "Audio452099/playlist_878680_495624_452099";
                expander.folder = id;
                expander = expander.fromResources(this, R.array.Audio452099_track_files, R.array.Audio452099_track_titles, R.array.Audio452099_track_descriptions, R.array.Audio452099_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (inState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio452099_track_types, R.array.Audio452099_track_files);
            }
            if (Audio452099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the current rotation; -1 stays when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply colors

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFODIALOG_ID:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling stops the running lookup, clears it, and removes the dialog so the next
            // showDialog builds a fresh one. When no task is pending, cancelling only closes it.
            case PROGRESSDIALOG_ID: {

                // Display a progress dialog until the track info is available

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESSDIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareItemShown) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (!refreshNeeded) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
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
        boolean handled = true;
        switch (item.getItemId()) {
            // Scrolls the current track to the top of the list (offset 0), or shows a toast when
            // there is no valid current index.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Saves the scroll position before expanding, because the list is replaced when the
            // expansion result arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text while the player is prepared, adding the URI
            // for remote items; otherwise uses the label of the playlist's current item; and falls
            // back to the app-name sentence when the text is still empty.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // A space separates the title from the URI only when there is a title, so
                        // a remote item with no title shares just its URI.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFODIALOG_ID) {
            if (showingTrackInfo) {
                if (infoView != null) {

                    // Set the title

                    TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String useTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(useTitle);
                    }

                    // Set the artist

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast information

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after layout; before layout ScrollView
                            // clamps the offset against an unmeasured child and the saved position
                            // would be lost.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESSDIALOG_ID) {
            // Live streams fetch metadata only when their URI differs from lastBadUrl; otherwise
            // the info dialog opens straight away without metadata. Assets go through
            // AssetInfoTask, and everything else through StreamInfoTask.
            AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewFailure(infoItem.uri)) {
                        pendingItem = infoItem;

                        // Fetch the stream's metadata in the background

                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoResultListener(this, infoItem));
                        pendingTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfoAsync(infoItem, StreamStatus.empty());
                    return;
                }
                pendingItem = infoItem;

                TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, infoItem);

                // It's an Asset: use AssetInfoTask

                if (infoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    pendingTask = assetInfoTask;
                    try {
                        String filePath = infoItem.uri;
                        // The list is not loaded yet when a turned screen shows this again.
                        String albumFolder = (playlist != null) ? playlist.folder : "Audio452099/playlist_878680_495624_452099";
                        // The asset path is the folder and the URI joined by "/", e.g. folder
                        // "Audio452099/playlist_878680_495624_452099" and URI "a.mp3" give
                        // "Audio452099/playlist_878680_495624_452099/a.mp3"; a null or empty
                        // folder leaves the URI alone.
                        String assetPath = albumFolder != null && !"".equals(albumFolder) ? albumFolder + "/" + filePath : filePath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // On failure the pending fields are cleared and the error is reported
                        // through EmptyTrackInfoRunnable on the handler, not from inside
                        // onPrepareDialog.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new EmptyTrackInfoRunnable(this, infoItem));
                        }
                    }
                    return;
                }

                // Otherwise it's a stream: use StreamInfoTask

                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{infoItem.uri});
            } else {
                // With no pending item the lookup has already finished or was dropped, so an error
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem modeMenu = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the type ids that setSoundWithPermission passed to
            // requestPermissions. pendingPlaylistPosition holds the playlist position here.
            case 1:

                // Try again with permission

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // Try again with permission

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // Try again with permission

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending requests

        pendingPermissionRequest = -1;
        pendingPlaylistPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio452099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if necessary and not pending

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This START intent is used only for binding; bindService does not deliver it to
            // onStartCommand.
            Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to get UI information from AudioService

        if (audioServiceReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio452099.AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, localReceiverFilter);
        }

        // Create a receiver to get UI information from SetRingtoneService

        if (ringtoneReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio452099.SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, localReceiverFilter);
        }

        // Create a receiver to get UI information from PlaylistManager

        if (playlistReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localReceiverFilter.addAction("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio452099.PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, localReceiverFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink ends with the screen; onServiceConnected starts it again.
        stopBlink();

        if (playlistExpandable && !Audio452099_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(this.cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int seedColor, int textColor) {
        if (seedColor != -1) {
            toolbarColor = seedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------------------------

    //
    // Public methods
    //

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452099_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    //---------------------------------------------------------------------------------------------

    //
    // Private methods
    //

    private static String getEventName() {
        // Static and stateless: "Audio".toLowerCase() gives "audio", so the result is
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Show a confirmation dialog; the listener receives both OK and Cancel presses.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {

        // Both buttons call the same listener, so each caller switches on `which` and treats
        // anything other than BUTTON_POSITIVE as a refusal. Back or an outside touch goes to the
        // cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel)
            .create()
            .show();

    }

    /**
     * The tag lookup's helpers (TrackInfoReadyCallback, EmptyTrackInfoRunnable) call these while
     * they swap the progress dialog for the info dialog. A finished lookup is no longer pending,
     * and the dialog opens scrolled to the top, as in showTrackInfoAsync.
     */
    static void clearPendingLookup(Audio452099 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void resetInfoScroll(Audio452099 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Nothing to notify: onPrepareDialog fills the dialog's views from the fields.
     */
    static void notifyInfoChanged(Audio452099 activity) {
    }

    /**
     * The pending fields are cleared at once, so a rotation after this point does not restart the
     * lookup. The dialog swap is posted to the handler so it runs on the main thread after the
     * current callback: progress dialog removed, fields filled, scroll reset, info dialog shown.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamStatus info) {

        // Clear the pending info

        pendingTask = null;
        pendingItem = null;

        // Show the track info in a dialog

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESSDIALOG_ID);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFODIALOG_ID);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and, for live streams, from the fetched metadata.
     * StreamStatus.empty() is compared by identity as the no-metadata marker. Artist, album and year
     * are blanked so their rows hide.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        // With metadata, a song title is added after a blank line, e.g. item "Radio X" and song
        // "Song" give "Radio X", an empty line, then "Song". A non-zero status reads as online,
        // followed by the listener and bitrate lines.
        String trackShoutcast;

        // Title and Shoutcast info

        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            trackShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            trackShoutcast = "";
        }
        infoShoutcast = trackShoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";

        // Description

        infoDescription = item.description;
    }

    private String buildTrackLabel(AudioItem item) {
        // Builds "title (details)" from whichever of album, artist and year are present,
        // comma-separated in that order; e.g. title "T", album "A", artist "B" gives "T (A, B)".
        // Remote items get " " and the URI appended. With no title the URI alone is used. The
        // result is always wrapped in the listening_to string.
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                trackLabel = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the position is valid,
     * that the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows a toast; otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void setRingtone(int playlistPosition, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio452099.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio452099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(playlistPosition)) {
            item = playlist.getItem(playlistPosition);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(Audio452099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
            Toast.makeText(Audio452099.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio452099.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(stringResId);
    }

    /**
     * The pending pair is stored first, so the rationale dialog and the permission callback know
     * what to do. With storage permission granted, the type is mapped and the pair cleared, e.g.
     * type 2 at position 5 calls setRingtone(5, TYPE_NOTIFICATION). Without it, the request is
     * made, with the type id as its request code, either directly or after the rationale dialog.
     */
    private void setSoundWithPermission(final int typeId, final int playlistPosition) {
        pendingPermissionRequest = typeId;
        pendingPlaylistPosition = playlistPosition;

        // Check for external storage write permission, prompt if needed

        boolean haveWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request permission to write external storage

                                ActivityCompat.requestPermissions(Audio452099.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;

                            default:

                                // Clear any pending permission request

                                pendingPermissionRequest = -1;
                                pendingPlaylistPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Clear any pending permission request

                        pendingPermissionRequest = -1;
                        pendingPlaylistPosition = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            // Request permission to write external storage

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
            return;
        }
        switch (typeId) {
            case 1:
                setRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPlaylistPosition = -1;
    }

    private boolean isPlayingCurrent() {
        // hasSameId compares playlist ids, not instances, so a reloaded copy of the same list
        // still counts as the one being played.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is none.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS has to be granted on the system settings screen from Android 6.0 on;
        // earlier versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int typeId, int playlistPosition) {
        // OK opens the system write-settings screen for this package, and the answer comes back
        // through onActivityResult with REQUEST_SETTINGS. Any other button or cancelling clears
        // the pending pair.
        pendingPermissionRequest = typeId;
        pendingPlaylistPosition = playlistPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        return;
                    }

                    default:

                        // Clear any pending permission request

                        pendingPermissionRequest = -1;
                        pendingPlaylistPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Clear any pending permission request

                pendingPermissionRequest = -1;
                pendingPlaylistPosition = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the
        // Bundle.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, the local playlist and the indicator, then stored
        // under "REPEAT_MODE" by enum name, which getRepeatMode parses back with valueOf. commit
        // writes synchronously. Menu-driven changes pass a null message and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying the folder, origin, modes and owner class,
        // built without fromResources; the track resource ids and the file name travel in the
        // intent. The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner runs until
        // then.
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452099_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String id = "Audio452099/playlist_878680_495624_452099";
        expander.folder = id;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio452099_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452099_track_files);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452099_track_titles);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452099_track_descriptions);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452099_track_types);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452099_playlist.json");
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter the first time and swaps the playlist afterwards, syncs the cache,
        // restores the saved scroll row, and then handles any pending start request.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start a requested track once both the playlist and the service are available

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
            // && binds tighter than ||: playback starts when the service is stopped, or when it is
            // paused on a different playlist. For example, a service paused on this same list is
            // left paused.
            boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
            if (canStart) {
                playTrack(autoPlayTrack);
            }
            // The request is dropped even when playback could not start, so it is never retried
            // later.
            autoPlayTrack = -1;
        } else if (startPending) {
            boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
            boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
            if (canStart) {
                playTrack(0);
            }
        } else {
            return;
        }
        startPending = false;
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
     * running is replaced.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * The current index is set first so the service receives the selection with the list. The item
     * is read from the adapter at the same position, and both it and the service must exist before
     * anything is sent. When the service is not bound, it is bound again with the play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null; // so it will be queried in case the title has changed, like on a shoutcast stream
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" keys.
        return getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name wins over the playlist's and the service's modes and defaults to
        // SEQUENTIAL; valueOf throws if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is, plus the playlist's player state
        // name and current index, in this activity's own preferences.
        if (layoutManager != null) {

            // Save the scroll position of the list

            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int position = 0;
            if (visibleItem != -1) {
                position = visibleItem;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the playlist state

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.LOAD", null, this, Audio452099_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452099_playlist.json");
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * An argument of -1 takes the icon color from the toolbar theme's primary text color; the
     * indicator color is then the theme's secondary text color derived from it. Transport buttons,
     * title and times get the icon color, and the shuffle and repeat indicators get the indicator
     * color until their update methods recolor them.
     */
    private void applyThemeColors(int defaultColor) {

        // Theme colors; -1 means derive them from the toolbar theme

        if (defaultColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = defaultColor;
        }
        indicatorColor = iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * seekBar is looked up again on every call. When the service is on this list and prepared, the
     * bar's maximum, the title (only if none is shown), the position and both times are set and
     * the poller is started if playing. Otherwise every control is reset to the "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing, or just the
                    // placeholder, is shown, so a stream title received by broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it is on this list; the time text follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null path or for the URI recorded in lastBadUrl; this method never changes that
     * field.
     */
    private boolean isNewFailure(String filePath) {
        return filePath != null && !filePath.equals(lastBadUrl);
    }

    /**
     * Maps the cache key to a file path and checks that the file exists; this touches the disk,
     * which is why CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * names only the file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452099.PlaylistManager.action.SAVE", null, this, Audio452099_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452099_playlist.json");
        Audio452099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the playlist to the service, keeping the service's current track selected

    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepareComparison();
                // If the service's playlist is neither equal to the current one nor hasSameId the
                // new one, the service is left untouched. Otherwise the new playlist is pointed at
                // the track the service is on. The service's own current index is used if it still
                // matches the service's item; else the new playlist is searched by item, then by
                // URI. When nothing matches, the index stays as it was.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list even when its index is
                // left as it was; e.g. a service on an item that the new list holds at index 2
                // makes 2 current there.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * With the menu item available, a ProgressBar replaces its icon; otherwise the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Exactly one of the two buttons is visible; "playing" counts only when the service is on this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isTrackPlaying = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on is shown with the icon color; off resets the drawable and uses the indicator
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Repeat-one gets its own drawable and the icon color, all-tracks uses the plain repeat
     * drawable with the icon color, and off uses the plain drawable with the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (mode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is reused, so quick successive mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resets the bar to 0 and the time to "0:00", looking the bar up if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the ticking BlinkTimer; the started onServiceConnected and the Paused broadcast both
     * call this when playback is paused.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Runs only once currentTimeView has been found; it stops the timer and leaves the time
     * visible.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------

    //
    // Component class to receive UI messages over a local intent
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service plays this activity's playlist, so another
         * list's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process messages while the service plays this activity's playlist

            if (!isPlayingCurrent()) {
                return;
            }

            // State change

            if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else. Preparing resets the time and shows pause, Stopped clears the title,
                // Playing refreshes everything (which restarts the poller), and Paused starts the
                // blink.
                String stateName = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Track position change

            } else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing positions count as 0.
                    int pos = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            // Now playing text changed

            } else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the "no track" placeholder; while the service is
                // stopped and a real title is showing, a new text blanks the title instead.
                String nowPlayingText = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            // Error message

            } else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * isCurrentPlaylist is computed before the playlist field is replaced, so it compares the
         * service with the previous list; a service without a list also counts as current. The
         * loaded list gets the saved modes, is applied to the service, shown and saved, and the
         * controls are refreshed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Get the repeat and shuffle settings

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the newly loaded playlist

                Playlist activePlaylist = Audio452099_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // Blink the current time if playback is paused

                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except that no save is requested here, since
                // the expand intent asked the manager to save after expanding. The spinner stops
                // even when no list came back.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Get the repeat and shuffle settings

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the newly expanded playlist

                Playlist activePlaylist = Audio452099_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {

                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.valnetia.suaraheroml.Audio452099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects this screen, by stopping the spinner; save and
                // load errors are ignored, and a missing status is skipped.
                String statusName = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    //
    // Component class to receive ringtone messages over a local intent
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Synchronize the playlist with the audio cache

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the owner's playlist and both services
         * from the worker thread.
         */
        Audio452099 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true when any cache record changed, so onPostExecute redraws only when
            // needed. The loop checks isCancelled() on each row, so a replaced task stops early.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With the player connected, the pass also updates play-state markings; without
                // it, only the downloaded flags are checked against the files on disk.
                if (owner.audioService != null) {
                    boolean isPlayingCurrent = owner.playlist.hasSameId(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // target, and isCurrentItem is only ever used together with isPlayingCurrent,
                    // which is false then.
                    AudioItem currentItem = isPlayingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Check the integrity of the cached track

                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            // A record flagged downloaded whose file is gone, or whose storage is
                            // unavailable, loses the flag. A record in state DOWNLOADED without
                            // the flag gains it if the file exists; otherwise its state falls back
                            // to NONE.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && owner.isCachedFile(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && owner.isCachedFile(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start downloading queued tracks, stop tracks no longer playing

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloadable, non-live tracks start downloading when
                            // downloads are allowed; PLAYING or STREAMING records for any track
                            // other than the service's current one are set to STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrent || !isCurrentItem)) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mark the playing track

                        if (isPlayingCurrent && isCurrentItem) {
                            // The current track is marked STREAMING or PLAYING by the service's
                            // mode, or PAUSED; a stopped service leaves its record as it was.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The continue statements skip rows that are already consistent, so changed is
                    // set only when a record was actually edited.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (storageAvailable && owner.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && owner.isCachedFile(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
