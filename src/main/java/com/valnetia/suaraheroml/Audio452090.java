/*
 * Runs an audio playlist screen. It shows a Playlist in a RecyclerView and binds to AudioService
 * for playback and to AudioCacheService for downloads. The playlist is built directly from track
 * resource arrays, or, when it is expandable, loaded, expanded and saved through
 * Audio452090_PlaylistManager, whose results come back as local broadcasts. Services are bound in
 * onStart and released in onStop, so audioService and cacheService can be null at almost any point
 * and are checked before each use. When the service already holds a list with the same id, the
 * activity adopts that instance, so both sides share one current index and one set of modes.
 * Shuffle and repeat choices persist in a SharedPreferences file, and CacheSyncTask keeps
 * per-track cache states in step with the files on disk and the player.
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
 * Implements View.OnClickListener for the player buttons and the PlaylistAdapter item-click and
 * context-menu callbacks. The adapter therefore routes a row tap to onItemClick, and from there to
 * playTrack, and a long press to onCreateContextMenu, always with the row position; every
 * per-track action downstream identifies its track by that position.
 */
public class Audio452090 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public Audio452090() {
    }

    private static boolean verbose = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * a parent screen can be reached, under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the playlist file the manager loads, saves and expands into. The download-and-play
     * action also uses it to build the reload PendingIntent, so all of these must name the same
     * file or a saved list will not be found again.
     */
    static private final String PLAYLIST_FILENAME = "Audio452090_playlist.json";
    /**
     * Keys in the getPrefs() file that hold the enum name() of the repeat and shuffle modes.
     * getRepeatMode and getPlaylistMode parse them back with valueOf, so a stored string that is
     * not a constant name would throw IllegalArgumentException.
     */
    static private final String REPEAT_MODE = "REPEAT_MODE";
    static private final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Extra that names the playlist position the AudioService should play; playTrack, the play
     * button and the download-and-play menu action all set it.
     */
    private static final String BUNDLE_TRACK_INDEX = "com.valnetia.suaraheroml.extra.TRACK_INDEX";
    /**
     * Player-type extra; every intent built in this class that carries it passes 0.
     */
    private static final String BUNDLE_PLAYER_TYPE = "com.valnetia.suaraheroml.extra.PLAYER_TYPE";
    static private final String PLAYLIST_ID = "com.valnetia.suaraheroml.extra.PLAYLIST_ID";
    static private final String ACTION_BROADCAST_ERROR = "com.valnetia.suaraheroml.broadcast.ERROR";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it in order to
     * carry on with a pending sound assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while tags or stream
     * status are fetched, and DIALOG_TRACK_INFO is the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Group 6 is the track info entry. In each group the item id is the track position, which
     * onContextItemSelected reads back. Groups 1 to 3 match the sound types that
     * requestSoundPermission switches on and the permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Last toolbar background reported by onToolbarSwatchReady, painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and refreshPlaybackUi and AudioServiceReceiver compare it with the no_track string
     * to tell whether the placeholder is showing.
     */
    private String statusText;
    /**
     * Service instance taken from the binder's serviceReference. It is null until playerConnection
     * connects and again after onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    /**
     * True from cacheConnection's connect until onStop's unbind or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheSyncTask runs: startCacheSync cancels the previous task before it starts a
     * new one, and onStop cancels and clears it.
     */
    private Audio452090.CacheSyncTask cacheTask;
    /**
     * Content view inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. fillTrackInfo sets them (artist, album and year to
     * empty strings), onPrepareDialog shows each section only when its text is non-empty, and all
     * of them are saved in and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value is parcelled into the saved state, and
     * onPrepareDialog starts the lookup from it when the progress dialog is prepared.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Stream URL for which metadata is not fetched again; shouldFetchMetadata compares against it.
     * Being volatile, a write made on another thread is visible to the main thread.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes from the playlist manager instead of straight from resources.
     * It decides whether onStop saves the list and whether onRestart reloads or expands it, and it
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service exist, and the flag is
     * then cleared; an explicit autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or the action was removed.
     * startRefreshSpin swaps its action view for a ProgressBar, and stopRefreshSpin puts the
     * normal view back.
     */
    private MenuItem refreshItem;
    /**
     * True only while a spin has been asked for but the menu item did not exist yet;
     * onCreateOptionsMenu then starts it. It is saved so that a recreation during an expand keeps
     * spinning.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it for expandable
     * playlists, and it is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; showTrackInfo sets it, and the OK button
     * and cancel clear it. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. After onServiceConnected or connectPlaylistToService it may be
     * the very object the service holds, so changes to its current index or modes made here are
     * seen by the service too.
     */
    private Playlist playlist;
    private CacheConnectionTask pendingLoadTask;

    // Playback ui
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and both share paths use it for
     * the app-name fallback message.
     */
    int appNameResId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
     * answer, paired with pendingTrackIndex. -1 in both means nothing is pending, and each path
     * that ends a request resets both.
     */
    private int permissionType = -1;
    private int pendingTrackIndex = -1;

    // Player state
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the player icons and texts and for an active shuffle or repeat mode;
     * applyThemeColors replaces this start value. secondaryColor tints the inactive mode icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set whenever bindService is called, so onStart does not bind a second time
     * before the connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Settings menu stuff
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;

    /**
     * Flipped by the blinkTimer runnable, which alternates the current-time view between visible
     * and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as
     * showTrackInfo's dialog swap, run on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first finds both the playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. The binder is a ServiceBinder whose serviceReference yields the
     * service instance itself, so the activity calls service methods directly as well as sending
     * intents.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the lists are reconciled, so at this point
            // isPlayingPlaylist compares the activity's own list with whatever the service already
            // holds.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused track from this screen's list gets the blinking clock back after a
                // reconnect.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // Reconciling needs a playlist. If it is still loading, PlaylistManagerReceiver
            // connects it later through connectPlaylistToService.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // The service already holds this playlist, so we share its instance.
                        if (playlist.hasSameId(servicePlaylist)) {
                            // When the ids differ, neither list changes: the service keeps its own
                            // playlist and isPlayingPlaylist stays false for this screen.
                            playlist = servicePlaylist;
                            // The resume position and autoplay flag are reset whenever the
                            // activity takes over or hands over a list, the same reset playTrack
                            // does.
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service's playlist is unassigned or empty, so we connect the current one to it.
                        audioService.setPlaylist(playlist);
                        // Reset the service's resume position and autoplay here as well, after the
                        // activity's list has become the service's list.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit auto-play track wins over autoPlayPending; both are cleared
                    // after one use, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The mode icons are read from preferences, so they are correct even when no playlist
            // exists yet.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; like playerConnection, it reads the service instance from
     * the ServiceBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file name goes to loadAndMerge before switchTo names this screen's
            // own file. startCacheSync runs only after both calls, and it does nothing when the
            // playlist is not built yet; refreshAdapter starts the sync again once the list
            // arrives.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchTo("Audio452090_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Each run flips the current-time view, so it alternates for as long as BlinkTimer keeps
     * calling. stopTimeBlink stops the timer and leaves the view visible whatever phase it was in.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It posts itself again only when isPlaying is
     * true, so it ends on its own once playback pauses or stops, and refreshPlaybackUi starts it
     * again. A position of -1 makes the label read 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the text is the title followed by a
     * bracketed list of the non-empty album, artist and year in that order, then the URI for
     * remote items. Without a title, it is the URI alone, or empty when there is none. Either way
     * the text is formatted into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String OPENING_BRACKET = " (";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Example: title "Song", empty album, artist "X" and year "1999" give "Song (X,
                // 1999)"; a year alone gives "Song (1999)"; no extras give plain "Song" with no
                // brackets.
                if (haveAlbum || haveArtist || haveYear) {
                    title += OPENING_BRACKET;
                }

                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveYear) {
                    title += year;
                }

                if ((haveAlbum || haveArtist || haveYear)) {
                    title += ")";
                }
                description = title;

                if (item.isRemote()) {
                    // Remote tracks are shared together with their address
                    String uri = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += uri;
                }
            }
            else {
                // An untitled item falls back to its raw URI; with no URI either, the description
                // stays empty before formatting.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Answers the rationale dialog. OK asks the system for storage permission, using the pending
     * sound type as the request code so that onRequestPermissionsResult knows which sound to set.
     * Any other button drops the pending request; showConfirmDialog gives this one listener to
     * both buttons.
     */
    DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio452090.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
                    break;
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Dismissing the rationale dialog without pressing a button also drops the pending request.
     */
    DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            permissionType = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound, after making sure
     * external-storage write permission is granted. With the permission already granted,
     * setAsSound runs at once and the pending fields are cleared. Otherwise they stay set until
     * the rationale dialog or onRequestPermissionsResult ends the request.
     */
    private void requestSoundPermission(final int type, final int trackIndex) {
        // On Android 6.0+, we may need to request permission to save system sounds
        permissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), permissionListener, permissionCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // A type outside 1 to 3 sets nothing but still clears the pending request below.
            switch (type) {
                case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }

            permissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, accepting a saved copy no older
     * than maxAge milliseconds. The answer arrives later as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.LOAD", null, this, Audio452090_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields from an item and optional stream status. With real metadata, a
     * non-empty song title is placed below the item title after a blank line, so "Radio" with song
     * "Tune" becomes "Radio", a blank line, then "Tune". The trackInfoShoutcast text then lists
     * online state, current and unique listeners, peak, max and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String shoutcastText;
        // Metadata is compared by identity with the shared empty instance, so passing
        // StreamStatus.empty() always gives the plain-title form.
        if ((metadata != null) && (metadata != StreamStatus.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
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
    static void clearPendingTrackInfo(Audio452090 activity) {
        activity.pendingInfoTask = null;
        activity.gettingTrackInfo = null;
    }

    /**
     * Puts the info dialog back at the top; see the note above clearPendingTrackInfo.
     */
    static void resetTrackInfoScroll(Audio452090 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills the dialog's views from the fields.
     */
    static void prepareTrackInfoDialog(Audio452090 activity) {
    }

    /**
     * Posts the swap from the progress dialog to the info dialog on the main handler. The pending
     * fields are cleared at once, so the progress dialog's cancel and onDestroy no longer try to
     * cancel a finished task. removeDialog drops the managed progress dialog, so the next lookup
     * creates it afresh.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        pendingInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // The scroll is reset so a newly shown track opens at the top; onCreate
                    // restores the saved offset only after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other value
     * reset the drawable and tint it secondaryColor, so the mode shows as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton buttonImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then stores it in
     * preferences, so getPlaylistMode returns it from then on. The service's list is shuffled on
     * its own only when the activity has no list or hasSameOrder reports that the two orders
     * differ; otherwise the activity's shuffle stands for both.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // shows and before any menu reads it.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted secondaryColor. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted primaryColor. For ALL_TRACKS, the colorPrimary
     * filter set inside the case is replaced by the primaryColor filter set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView buttonImage = (ImageView)findViewById(R.id.indicator_repeat);

        // The repeat button toggles the repeat mode; single-track repeat has its own image.
        if (buttonImage != null) {
            int color;
            switch (mode) {
                case OFF: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            buttonImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service, then to the activity's list, then to preferences. No
     * list order changes, unlike shuffle. The toast is skipped for null or empty text, which the
     * options-menu repeat items pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause replaces play only when the service is playing this screen's own list. A service busy
     * with another list leaves play visible, even though the flag says playing. Both buttons are
     * looked up lazily when their fields are still null.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * maps it to exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL stored in lastBadUrl, so the same stream is not queried
     * twice.
     */
    private boolean shouldFetchMetadata(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to let the app change system settings through the system screen. The pending
     * type and track stay set until onActivityResult sees REQUEST_CODE_WRITE_SETTINGS and, if the
     * grant came through, carries on with requestSoundPermission. Cancel and dismiss drop the
     * request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        permissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open the page for this app's
                        // own package.
                        intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service's list is not
     * equal to the current one but has the same id, the loaded list's current index is moved to
     * the service's playing track. A service list with another id is left alone and nothing is
     * handed over. With no service list, the loaded list is set directly.
     */
    private void connectPlaylistToService(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // Try to find the item currently playing
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds its current item, so that
                    // item is looked up in the loaded list, first as an item and then by URI. If
                    // it is found at 5, the loaded list's current index becomes 5. If it is not
                    // found, the index is -1 and the loaded list keeps its own index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Transfer state
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shows a toast message.
     * @param message A non-empty message
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and reused, so rapid mode toggles replace the message
            // instead of stacking toasts.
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
     * A color of -1 means none was given. primaryColor then comes from the toolbar theme's primary
     * text color, or keeps its current value when the theme attribute is missing. secondaryColor
     * is derived from the toolbar theme and primaryColor, or equals primaryColor without that
     * theme. The transport buttons and texts get the primary tint, and shuffle and repeat the
     * secondary tint, until updateModeIcons recolours the active mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * yields an item, that the item is not a live stream and, for a ringtone, that the device has
     * telephony. The first failed check shows a long toast. Otherwise the item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {

        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = soundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and caches it; the call does nothing before the controls are
     * inflated.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes position the list's current index, then starts the service's play action for it. The
     * item check goes through the adapter, so a position the adapter cannot resolve plays nothing,
     * although the current index has already moved. When the service is not bound yet, the same
     * intent is used to bind it, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            // Connect with the service and start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(BUNDLE_TRACK_INDEX, position);
            startService(intent);

            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event"; only a fixed string is lower-cased.
     */
    private static String analyticsEventName() {
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three supported types.
     */
    private String soundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches
     * onSaveInstanceState and later comparisons against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Has the playlist manager rebuild the list from the track resource arrays. The expander,
     * which carries the folder, origin, stored modes and owner class, is made the manager's
     * current playlist. The intent names the four arrays and sets SAVE_AFTER_EXPANDING. The result
     * comes back as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and either one stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452090_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio452090/playlist_878680_495624_452090";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // setCurrentPlaylist runs before startService, so the value is already in place when the
        // EXPAND intent is sent.
        Audio452090_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452090_track_files);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452090_track_titles);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452090_track_descriptions);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452090_track_types);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use, or hands the new list to the existing adapter, restarts
     * the cache sync and scrolls back to the listIndex stored by savePlaybackState. It then
     * handles auto-play: a requested track plays only when the service is stopped, or paused on
     * another list, so playback already under way is not cut off. The request is cleared either
     * way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452090));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // getPreferences is this activity's own private file, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
     * running is replaced.
     */
    private void startCacheSync() {
        if ((cacheService != null) && (playlist != null)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    /**
     * The modes live in a file named after AudioActivity, not after this class, so any screen
     * reading that file shares the same shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    // Reads the repeat mode from the preferences file, falling back to the playlist or service.
    private Playlist.RepeatMode getRepeatMode() {
        // With OFF given as the default to getString, result is null only when getPrefs returns
        // null, which is the only way the fallback below is reached; an unknown stored name throws
        // instead.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        // Default
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // Reads the shuffle mode from the preferences file, falling back to the playlist or service.
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and as the last
        // fallback.
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        // Default
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Runs only once the list layout manager exists. It stores the first fully visible row (0 when
     * no row is fully visible) for refreshAdapter to scroll back to, plus the list's player state
     * name and current index.
     */
    private void savePlaybackState() {
        int topVisible = 0;

        if (layoutManager != null) {
            // Remember the position of the topmost visible item so we can scroll to it next time the app starts
            topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == RecyclerView.NO_POSITION) {
                topVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Save the playlist state
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * The test used throughout the class: the service's list counts as this screen's when the ids
     * match, whether or not it is the same object.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony, so the ringtone entry is hidden only when
     * the phone type is reported as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * refreshSpinning ends up true only when the menu item was missing, which records a spin for
     * onCreateOptionsMenu to start; once the ProgressBar is in place it is false.
     */
    private void startRefreshSpin() {
        boolean spinPending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            spinPending = false;
        }
        else {
            // Start spinning once the menu item exists
            spinPending = true;
        }
        refreshSpinning = spinPending;
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the clock to 0:00, with the seek bar
     * looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing the action view restores the item's normal icon, and refreshSpinning is dropped so
     * no late spin starts.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When this screen's list is
     * not the one playing, the bar, times, buttons and title are reset and the blink stops.
     * Otherwise the bar range, title, times and buttons come from the service, polling starts
     * while it plays, and the seek listener is attached again.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                // Nothing from this playlist is playing, disable and clear all stuff
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // The service is playing, update our view
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only a missing title or the placeholder is replaced; a title set from
                    // NOW_PLAYING_TEXT_CHANGED or from an error broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; otherwise both labels use TimeFormatter, in the
                    // same units as the seek bar.
                    String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this screen's list is playing; for
                        // another list the drag moves just the label.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Makes the current list the manager's current playlist, then asks the manager to write it to
     * PLAYLIST_FILENAME. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452090.PlaylistManager.action.SAVE", null, this, Audio452090_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio452090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink keeps running until stopTimeBlink, which the Preparing, Playing and Stopped states
     * and onStop call.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Nothing is stopped when the time view was never looked up; otherwise the view is left
     * visible whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes, so they stay correct before a playlist or service
     * exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Build up the context menu, sensitive to the track that was long-pressed.
        if (playlist != null) {
            // An invalid position gives an empty menu. Track info needs a real item, while the
            // sound and share entries depend only on their flags; the ringtone entry also needs
            // telephony.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452090_activity_title);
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
     * Names of the parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step runs next; a refusal drops the request. Other request
     * codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(permissionType, pendingTrackIndex);
                }
            }
            else {
                permissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service from the list's current index (0 with no list) through the
     * service's own play action, and pause and stop send the matching actions. Prev and next go
     * through the service when it plays this list; otherwise they only move the list's current
     * index and redraw the rows, and with no list they show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // Connect with the service and start playing
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(BUNDLE_TRACK_INDEX, index);
                    intent.putExtra(BUNDLE_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the icon's look.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                int messageId = R.string.audio_shuffle_is_off;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    messageId = R.string.audio_shuffle_is_on;
                }

                setPlaylistMode(newMode, getString(messageId));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; ALL_TRACKS keeps
                // the OFF values set before the switch.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                int messageId = R.string.repeat_is_off;
                switch (currentMode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        messageId = R.string.repeating_current_song;
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        messageId = R.string.repeating_all_songs;
                        break;
                    }
                    case ALL_TRACKS: {
                        // Just keep the default state
                        break;
                    }
                }

                setRepeatMode(newMode, getString(messageId));
            }
        }
    }

    /**
     * The item id is a track position, and id -1 goes to the superclass. Groups 1 to 6 come from
     * onCreateContextMenu and 11 to 19 from other menus; group 6 shows the progress dialog, whose
     * preparation starts the info lookup. Group ids without a case reach the superclass, while
     * handled groups that break out of the switch still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_TRACK_INFO) {
                boolean trackEvent = false;
                switch (groupId) {
                    case MENU_RINGTONE:
                        if (ringtoneMenuEnabled) {
                            // Write-settings is checked before storage permission.
                            // requestWriteSettings keeps the type and track so that
                            // onActivityResult can carry on.
                            if (canWriteSettings()) {
                                requestSoundPermission(1, itemId);
                            }
                            else {
                                requestWriteSettings(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, itemId);
                            }
                            else {
                                requestWriteSettings(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, itemId);
                            }
                            else {
                                requestWriteSettings(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_SHARE:
                        if (shareMenuEnabled) {
                            Intent share = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String message = describeItem(track);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;
                    // Group ids 11 and up come from menus other than onCreateContextMenu. In every
                    // group, the menu item id carries the track position.
                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Separate request codes for the play and load PendingIntents keep
                                // the two apart, so neither replaces the other.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                // The play intent carries the track index, player type 0, playlist
                                // id, the manager's action prefix, the title when present and a
                                // PendingIntent that starts the manager's load of
                                // PLAYLIST_FILENAME.
                                Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(BUNDLE_TRACK_INDEX, itemId);
                                playIntent.putExtra(BUNDLE_PLAYER_TYPE, 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
                                }
                                playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452090_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio452090_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent reaches the cache service through
                                    // startService.
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    trackEvent = true;
                                    // break leads to the analytics step below; a null
                                    // PendingIntent shows a toast instead.
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Group 12 downloads without autoplay, either directly or through
                                // a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.download(track.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs a bound cache service; without one the item
                        // falls through and is still reported as handled.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row's track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        trackEvent = true;
                        break;
                    case 16:
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // this screen's list in the service; other rows fall through.
                        if ((audioService != null) && (playlist != null)
                                && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // Restart (18): for the track this list has playing, the service seeks to
                        // 0 and the track's cached progress is zeroed. For any other row only the
                        // cached progress is zeroed, which needs the cache service. Rows are
                        // redrawn only when something changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete (19) removes the cached copy, directly through the bound service
                        // or else through a DELETE intent.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.delete(track.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Only groups 11, 14 and 15 set trackEvent; the other groups return early or skip
                // this step.
                if (trackEvent) {
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (playlist != null) {
                // Group 6: the item is stored and the progress dialog shown; onPrepareDialog then
                // starts the lookup. A null item shows nothing.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    gettingTrackInfo = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, restores the dialog, title and
     * spinner state, then decides where the playlist comes from. It waits for a load or expand the
     * manager is already running, loads the saved file for an expandable list, or builds the list
     * from resources at once. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio452090_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restoringTrackInfo marks a recreation while the info dialog was open or a lookup was in
        // flight.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || (gettingTrackInfo != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring refreshSpinning lets onCreateOptionsMenu start the spinner for an expand
            // that is still running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack from the starting intent selects a track to play once the playlist and
            // the service are both ready.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is currently loading or expanding the playlist, we wait for it to complete.
        // Otherwise, we check to see if the playlist is expandable, and load it if so.
        if (!Audio452090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452090_track_types, R.array.Audio452090_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved list up to 86400000 ms old, which is 24 hours;
                // while the info dialog is shown or being restored, a max age of 0 is passed
                // instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Load the user interface immediately because this playlist will not change.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same folder string as in expandPlaylist and in the asset lookup in
                // onPrepareDialog.
                builder.folder = "Audio452090/playlist_878680_495624_452090";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio452090_track_files, R.array.Audio452090_track_titles, R.array.Audio452090_track_descriptions, R.array.Audio452090_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is not bound yet in onCreate, so refreshAdapter skips its auto-play
                // part here, and onServiceConnected plays the requested track instead.
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a recreation keeps the value restored
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452090_track_types, R.array.Audio452090_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the spinner; a load in progress does not.
            if (Audio452090_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume buttons on device should control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 lets the toolbar theme pick the tint until onToolbarSwatchReady supplies a real
        // color.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is inflated when the dialog is created, and onPrepareDialog fills it
     * on every show. Dismissing it by OK or cancel clears showingTrackInfo, so it is not restored
     * after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // fields and removes the dialog, so its next use is built afresh; with no lookup
                // running, cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action if room allows, or removed. The refresh item stays only
     * for expandable lists, and a spin asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // Disconnect from and destroy any pending AsyncTask
        if (pendingInfoTask != null) {
            // Cancelling stops a lookup from posting a dialog swap to this finished activity.
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        gettingTrackInfo = null;
        // With audioService cleared, the null checks across the class skip service work for any
        // late callback on this instance.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true. Unhandled items, repeat items when there is no list, and the
     * shuffle items, which leave result false after applying the mode, all go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before the list is rebuilt, so refreshAdapter can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // Share text comes from the service's now-playing text plus the URI for a remote
                // item when the service is prepared, else from the list's current item through
                // describeItem, else from the app name. Example: no prepared service and no
                // current track gives listening_to with the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String defaultText = getString(R.string.no_track);
                    String metadataName = audioService.getNowPlayingText();
                    if ((metadataName != null) && (metadataName.length() > 0) && !metadataName.equals(defaultText)) {
                        message = getString(R.string.listening_to, metadataName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(share);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row, player state and current index whenever the screen leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog, it shows or hides each
     * heading, line and text by whether its field is non-empty; for the progress dialog, it starts
     * the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when there is a description; it is
                        // posted so that it runs after layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pendingItem = gettingTrackInfo;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // For a live stream the listener figures are fetched only when the URL differs
                    // from lastBadUrl. Otherwise the dialog opens with empty metadata, which means
                    // title and description only.
                    if (shouldFetchMetadata(pendingItem.uri)) {
                        gettingTrackInfo = pendingItem;
                        // pendingInfoTask holds the task so that a cancel of the progress dialog
                        // or onDestroy can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio452090_TrackInfoResultListener(this, pendingItem));
                        pendingInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, StreamStatus.empty());
                    return;
                }
                gettingTrackInfo = pendingItem;
                Audio452090_TrackInfoReadyCallback infoListener = new Audio452090_TrackInfoReadyCallback(this, pendingItem);
                // Asset tracks are read from the APK through an AssetFileDescriptor. Other
                // non-stream tracks go through StreamInfoTask using their URI.
                if (pendingItem.isAsset()) {
                    // pendingInfoTask holds the asset task so it can be cancelled like the others.
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingInfoTask = assetTask;
                    try {
                        String uri = pendingItem.uri;
                        // The list is not loaded yet when a turned screen shows this again.
                        String folder = (playlist != null) ? playlist.folder : "Audio452090/playlist_878680_495624_452090";
                        // Example: folder "A" and uri "t.mp3" open asset "A/t.mp3"; an empty
                        // folder uses the URI alone as the asset path.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the lookup ends at once and a fallback
                        // runnable is posted for the main thread.
                        pendingInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio452090_TrackInfoFallbackRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Every other non-stream track is read in the background from its URI.
                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                pendingInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and the failure is shown.
            if (handler != null) {
                // Posted, not run inline, so the dialog work happens after this preparation
                // returns.
                handler.post(new Audio452090_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so they
     * follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestSoundPermission and
     * permissionListener; a grant sets the pending track as that sound. The pending fields are
     * cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request for ringtone from context menu.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Request for notification sound from context menu
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Request for alarm sound from context menu
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: a list the manager reports as EXPANDED is expanded again, and a
     * SAVED one is reloaded with an 86400000 ms max age; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio452090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read only while
     * the dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once per start, with serviceBinding blocking a second
     * bind while the first is pending, and registers the three local receivers, each only when it
     * is not registered yet. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the media player service.
        if (!serviceBound && !serviceBinding) {
            Intent intent;

            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
            intent.putExtra(BUNDLE_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the player bind's guard, so it is made exactly when the player
            // bind is.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(stateReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes from the service instance already known, if any; the full state arrives once
        // onServiceConnected runs.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink ends with the screen; onServiceConnected starts it again.
        stopTimeBlink();

        // Expandable lists are saved unless the manager is already saving or expanding, so the
        // saved file follows the latest modes and index.
        if (playlistExpandable) {
            if (!Audio452090_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the unbind below, so it stops touching the cache
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset together with serviceBound so that onStart binds again when the
        // activity returns; a bind still pending, or dropped by the service, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped here; refreshPlaybackUi and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A background of -1 leaves the controls bar color as it is; the foreground color, -1
     * included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the stored modes, connect it to the service and refresh the list and icons. LOADED also
     * saves the list, refreshes playback and restores the pause blink, while EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isConnected = true;
                // isConnected is decided before playlist is replaced, so it compares the service's
                // list with the previous one. A service with no list counts as connected, and no
                // service counts as not connected.
                if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist)) {
                    isConnected = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio452090_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    connectPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();

                    // The list is sent again, and the resume position reset, after
                    // connectPlaylistToService, because the service was playing this screen's list
                    // before the swap.
                    if (isConnected) {
                        // Force an update to the service using current player state
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean connected = true;
                // As in the LOADED branch, this is decided before playlist is replaced.
                if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist)) {
                    connected = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio452090_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    connectPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (connected) {
                        // Force an update to the service using current player state
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpin();
            }
            else if (!"com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valnetia.suaraheroml.Audio452090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED is not acted on. An
                // ERROR_EXPANDING status stops the spinner, and other statuses are ignored. An
                // unknown status name makes valueOf throw.
                String errorStatus = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the playback UI, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Broadcasts about other playlists are ignored here
                return;
            }

            if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                intent.getIntExtra(BUNDLE_PLAYER_TYPE, 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a zeroed clock before the track
                    // actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Reset everything
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it is the no_track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused starts the blinking clock; Preparing, Playing and Stopped stop it.
                    case Paused: {
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used in the same units as the seek bar's max, which
                    // refreshPlaybackUi takes from getDuration.
                    int currentPosition = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metaDataName = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
                if ((metaDataName == null) || (metaDataName.length() == 0)) {
                    metaDataName = getString(R.string.no_track);
                }
                else {
                    // A non-empty text that arrives while the service is stopped blanks a real
                    // title instead of showing it; when the placeholder is showing, the new text
                    // replaces it.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        metaDataName = "";
                    }
                }
                setTrackTitle(metaDataName);
            }
            else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if (ACTION_BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text takes the title line and stays until a state or text
                    // broadcast replaces it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's per-item records in line
     * with the files on disk and with the player. Downloaded flags are cleared when the cache is
     * off or the file is gone, DOWNLOADED states gain the flag or drop to NONE, and queued items
     * download when auto-download is allowed. Stale PLAYING and STREAMING states become STOPPED.
     * It returns whether anything changed, so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio452090 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;

            if ((playlist != null) && (cacheService != null)) {

                boolean cacheEnabled = CacheSettings.isStorageAvailable();

                boolean cacheAutoDownload = CacheSettings.isDownloadAllowed();

                // Without the player service, only the file checks run; queue handling and the
                // player-state fixes need the service.
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.hasSameId(audioService.getPlaylist());

                    AudioItem currentItem = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked before each item, so a cancel(true) from startCacheSync or
                        // onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean playlistItemIsCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        // Cache is disabled or problem with file, so set state
                                        cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        // Cache is disabled or problem with file, so set state
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (cacheAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record becomes STOPPED unless it
                                    // belongs to the current track of the list the service plays.
                                    if (!isPlayingPlaylist || !playlistItemIsCurrentTrack) {
                                        cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Fix up state of active items.
                            if (isPlayingPlaylist && playlistItemIsCurrentTrack) {
                                // The current track of this list becomes STREAMING or PLAYING
                                // while the service plays and PAUSED while it is paused; a stopped
                                // current track keeps its state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        // continue skips the change flag for items that need no
                                        // update.
                                        continue;
                                    }
                                    // Cache is disabled or problem with file, so set state
                                    cacheService.setDownloaded(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        // Cache is disabled or problem with file, so set state
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed to fit the task's Object result type; onPostExecute unboxes it.
            return new Boolean(result);
        }

        /**
         * Redraws the list only when the sync changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean)result;
            if (!isCancelled()) {
                if (isDirty && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
