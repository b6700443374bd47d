/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop undoes all of that, so service fields are only usable between
 * those two calls. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded or expanded by the playlist manager service, which hands the result back
 * through its static loaded playlist and a broadcast. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local and the service playlist. Context menu group ids
 * select track actions, such as setting a ringtone, which first passes a write-settings check and
 * then a storage permission request.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and receives the adapter's row
 * clicks and context menu requests, so all user actions enter through onClick, onItemClick,
 * onCreateContextMenu, onContextItemSelected and onOptionsItemSelected.
 */
public class Audio452097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452097_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds -1 until onCreate resolves it with AppInfo.getAppNameResId; the share actions pass it
     * to AppInfo.getAppName for the fallback text.
     */
    int appNameResId;
    /**
     * Set to true only by the static initializer at the end of the class.
     */
    private static boolean enabledByDefault;
    /**
     * One checker shared by every instance and created in the static initializer;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Audio452097.parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The four feature flags below start true in the constructor; they gate the ringtone,
     * notification, alarm and share entries in the context menu and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean playlistExpandable;
    private boolean shareActionVisible;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect; serviceBinding marks
     * a bind request sent but not yet undone, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * then shows the spinner once the item is created. Saved and restored across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation;

    /**
     * True after onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * activeColor tints the transport buttons and time labels; inactiveColor tints the shuffle and
     * repeat indicators when their mode is off. Both are set by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Either
     * refreshPlaylistView or onServiceConnected plays it once the playlist and the service are
     * both there, then resets it to -1.
     */
    private int autoPlayTrack;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast;
    private Audio452097.CacheSyncTask cacheSyncTask;
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle; saved as StatusText so a recreated screen shows the same
     * title before the service reconnects.
     */
    private String statusText;
    /**
     * Cleared in onCreate; when true, refreshPlaylistView or onServiceConnected plays track 0 and
     * clears it.
     */
    private boolean pendingAutoPlay;
    private AudioService audioService;
    /**
     * Pending save type (1 ringtone, 2 notification, 3 alarm) and track index while the permission
     * dialogs run; both are -1 when nothing is pending and are reset after every outcome.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; the OK button and cancel
     * clear it, and it is saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up; onPrepareDialog for dialog 3 reads it to start the
     * lookup, and it is saved as GettingTrackInfo so a recreated screen repeats the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup task, kept so a cancelled progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Compared with a live stream uri in isNewBadHtml; when equal, the metadata fetch is skipped
     * and the dialog shows the title only. Volatile because it may be written off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionTask pendingCacheAction;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, which Android
     * does on the main thread; dialog swaps are posted through it.
     */
    private final Handler mainHandler;

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        return sb.append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Builds share text for one track. A title with extras becomes title (album, artist, year),
     * joined by ", " and skipping empty parts; remote items add a space and their uri; an item
     * without a title falls back to its uri alone. Example: title "Song", album "", artist "Band",
     * year "1999" gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String track;
        int hasArtist;
        int hasYear;
        int hasAlbum;
        String result = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            hasAlbum = (item.album != null) && (item.album.length() > 0) ? 1 : 0;
            hasArtist = (item.artist != null) && (item.artist.length() > 0) ? 1 : 0;
            hasYear = (item.year != null) && (item.year.length() > 0) ? 1 : 0;

            // Parentheses appear only when at least one of album, artist or year is non-empty, so
            // a bare title stays unchanged.
            if ((hasAlbum != 0) || (hasArtist != 0) || (hasYear != 0)) {
                title += " (";
                if (hasAlbum != 0) {
                    title += item.album;
                    if (hasArtist != 0) {
                        title += ", " + item.artist;
                    }
                    if (hasYear != 0) {
                        title += ", " + item.year;
                    }
                } else if (hasArtist != 0) {
                    title += item.artist;
                    if (hasYear != 0) {
                        title += ", " + item.year;
                    }
                } else {
                    if (hasYear != 0) {
                        title += item.year;
                    }
                }
                title += ")";
            }
            result = title;
            if (item.isRemote()) {
                track = result;
                if (track.length() > 0) {
                    track += " ";
                }
                track += item.uri;
                result = track;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // No usable title: the uri itself is described, with no parentheses.
            result = item.uri;
        }
        // Every path, including a null item that leaves result empty, is wrapped in the
        // listening_to format string.
        track = getString(R.string.listening_to, new Object[]{result});
        return track;
    }


    /**
     * Handles the return from the system write-settings screen started by
     * requestWriteSettingsPermission with code 50.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // When the user granted the setting and a save is still pending, the next step is
                // the storage permission check in saveTrackWithPermission; otherwise the pending
                // save is dropped.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    saveTrackWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop send intents to
     * the bound service and do nothing while it is not bound. Prev and next move the service when
     * it plays this playlist, or else just move the local cursor and redraw.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and clears its resume position
                // before asking it to play, so the service always starts the current index from
                // its beginning.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    // The intent is built from the service's own action string and class, so it
                    // reaches the service already bound here.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the requested index is 0.
                    intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio452097.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only when the service plays this same playlist does it move tracks; otherwise
                // only the highlighted current track in the list changes.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button flips
                // between two states.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for the new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Runs the action of a context menu entry; group ids 1 to 3 set ringtone, notification or
     * alarm sounds, 4 shares, 6 shows track info, and 11 to 19 download, cancel, play, pause,
     * stop, reset progress or delete a cached file. Returns true for every handled group and
     * leaves others to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position;

        // The item id carries the track index, because onCreateContextMenu adds every entry with
        // itemId = trackIndex. The group id chooses the action.
        position = item.getItemId();
        intent = null;
        // An item id of -1 carries no track, so the base class gets it.
        if (position != -1) {
            AudioItem audioItem;
            String title;
            int pendingIntentRequestCode;
            Intent loadIntent;
            PendingIntent autoPlayIntent;
            Intent downloadIntent;

            switch (item.getGroupId()) {
                case 1:
                    // Each sound type goes straight to the storage permission step when the app
                    // may already write system settings, and first through the write-settings
                    // dialog otherwise. The save type code (1, 2, 3) travels with the request.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.saveTrackWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            // Shares text for the chosen row, not for the current track; the share
                            // intent is started only when the row exists.
                            AudioItem sharedItem = this.playlist.getItem(position);
                            if (sharedItem != null) {
                                title = describeTrack(sharedItem);
                                // Falls back to "listening to" plus the app name when the
                                // description is empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog for dialog 3, which
                            // reads pendingTrack.
                            this.pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        // Downloading is offered only for downloadable tracks that are not live
                        // streams.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // This request code and the one for the load intent each come from
                            // IdGenerator.next(), so the two PendingIntents created here use
                            // different codes.
                            pendingIntentRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            title = audioItem.title;
                            // Describes playing this row from this playlist, carrying its playlist
                            // id, the manager's action prefix and the title when present; it is
                            // wrapped in a PendingIntent and passed with the download request.
                            Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452097_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
                            }
                            // The nested PendingIntent lets the play request carry a way to load
                            // the saved playlist file, e.g. Audio452097_playlist.json.
                            loadIntent = Audio452097_PlaylistManager.createLoadIntent(this, "Audio452097_playlist.json");
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent means the download cannot be scheduled, which
                            // is reported with a toast.
                            autoPlayIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // The bound cache service is called directly; when unbound, the
                                // same uri, autoplay flag and PendingIntent go in a DOWNLOAD
                                // intent that starts the service.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio452097.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download: the bound service is called directly, or a
                            // DOWNLOAD intent with AUTOPLAY false starts it.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                                this.startService(cacheDownloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if ((this.playlist != null) && (cacheService != null) && (null != (audioItem = this.playlist.getItem(position)))) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    Audio452097.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service is playing this playlist and the row is its
                    // current track; auto play is turned off first so the service does not move on
                    // by itself.
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // progressReset tells whether anything was rewound. For the current track
                        // of the playing playlist the service seeks to 0 and the cached progress
                        // is zeroed; for any other row only the cached progress is zeroed, which
                        // needs the cache service.
                        boolean progressReset = ((this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) ? true : false;
                        if (progressReset) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if ((cacheService != null)) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        // The list is redrawn only when a reset took place, so rows can show the
                        // cleared progress.
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if ((this.playlist != null) && (
                            null != (audioItem = this.playlist.getItem(position)))) {
                        // Deletes the row's cached file through the bound service, or with a
                        // DELETE intent when unbound.
                        if (cacheService != null) {
                            this.cacheService.delete(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the layout and buttons are wired, saved state is restored, the launch intent
     * is read and only then the playlist is chosen. A playlist manager that is busy leaves the
     * list empty until its broadcast arrives; otherwise an expandable playlist is requested from
     * the manager and a plain one is built synchronously from resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452097_activity_title);
        // The music controls are inflated from a ViewStub; with NO_ID the inflated view keeps the
        // id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not cached yet and get this activity as their
        // listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; it is dereferenced here without a check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The constructor sets -1, so the name resource is resolved on each new instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // retained records that the track info dialog was showing or a lookup was pending; such a
        // restore asks for the playlist with a max age of 0 instead of a day.
        boolean retained = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retained = this.showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                retained = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once so the screen does not flash the empty state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track is played automatically.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is not busy the playlist is chosen now; when it is loading or
        // expanding, its later broadcast delivers the playlist.
        if (!Audio452097_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio452097_track_types, R.array.Audio452097_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // 86400000 ms is 24 hours (24 x 60 x 60 x 1000).
                maxAge = (!showingTrackInfo) && (!retained) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built from the files, titles, descriptions and
                // types arrays under the fixed asset folder, using the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio452097/playlist_878680_495624_452097";
                expander = expander.fromResources(
                        this,
                        R.array.Audio452097_track_files,
                        R.array.Audio452097_track_titles,
                        R.array.Audio452097_track_descriptions,
                        R.array.Audio452097_track_types);

                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Both build paths use the class name as the playlist's owner.
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                // Attaches the adapter, starts the cache sync and handles any pending auto play.
                this.refreshPlaylistView();

            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they come from the saved
            // bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio452097_track_types, R.array.Audio452097_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion already running shows the refresh spinner now, or marks it pending
            // until the menu exists.
            if (Audio452097_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch color yet; onToolbarSwatchReady calls this again with a real color.
        applyThemeColors(-1);
    }


    /**
     * Builds the two managed dialogs: id 2 shows track info in an AlertDialog, id 3 is an
     * indeterminate progress dialog shown during the lookup. Other ids go to the base class. Their
     * contents are filled in onPrepareDialog each time they are shown.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task and removes the dialog so
                // the next showDialog(3) builds a new one; with no task running the cancel only
                // closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 public void onCancel(DialogInterface dialog) {
                                                     if (Audio452097.this.currentTrackTask != null) {
                                                         Audio452097.this.currentTrackTask.cancel(true);
                                                         Audio452097.this.currentTrackTask = null;
                                                         Audio452097.this.pendingTrack = null;
                                                         Audio452097.this.removeDialog(3);
                                                     }
                                                 }
                                             }

                );
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share item only when shareActionVisible and the refresh item only when
     * refreshNeeded, and stores the refresh item so the spinner can be attached later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference, so late callbacks find no
     * service.
     */
    protected void onDestroy() {
        if (this.currentTrackTask != null) {
            this.currentTrackTask.cancel(true);
            this.currentTrackTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; shuffle items leave handled false and are also passed to the
     * base class after the mode changes.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by expansion.
                this.savePlaybackState();
                expandPlaylist();
                Audio452097.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls so the current track is the top row, or toasts when there is none.
                if ((this.playlist != null) && (this.playlist.isValidIndex(this.playlist.getCurrentIndex()))) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share: {
                String trackTitle = "";
                // Prefers the service's now-playing text when a track is prepared; the no_track
                // placeholder counts as empty.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(this.getString(R.string.no_track)) == false)) {
                        trackTitle = getString(R.string.listening_to, new Object[]{trackTitle});
                    } else {
                        trackTitle = "";
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // A remote track also shares its uri, after a space when text precedes it.
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without a prepared track the local playlist's current item is described
                    // instead.
                    trackTitle = this.describeTrack(this.playlist.getCurrentItem());
                }
                // Fallback text is "listening to" plus the app name.
                if (trackTitle.length() == 0) {
                    trackTitle = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3. Dialog 2 is
     * filled only while showingTrackInfo is true.
     */
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when the text is non-empty; otherwise all three are
            // GONE.
            if ((this.showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? (this.trackInfoTitle) : (this.getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has laid out; before
                        // layout the scroll position would not hold.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio452097.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogID == 3) {
            // No pending track means the lookup cannot start.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                boolean liveStream = track.type.isLiveStream();
                if (liveStream) {
                    // Live streams fetch stream metadata unless this uri is the one stored in
                    // lastBadHtml; that uri shows the title alone at once.
                    if (isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio452097_TrackInfoResultListener(this, track));
                        currentTrackTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    Audio452097_TrackInfoReadyCallback listener = new Audio452097_TrackInfoReadyCallback(this, track);
                    // Asset tracks read their tags from an asset file descriptor; other tracks go
                    // to StreamInfoTask with their uri. Both report to the same ready callback.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.currentTrackTask = assetTask;
                        try {
                            String assetPath = track.uri;
                            // Asset paths are relative to the playlist folder when one is set,
                            // e.g. folder "a/b" with uri "x.mp3" opens "a/b/x.mp3". The list is not
                            // loaded yet when a turned screen shows this again.
                            String folder = (this.playlist != null) ? this.playlist.folder : "Audio452097/playlist_878680_495624_452097";
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTrackTask = null;
                            this.pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio452097_TrackInfoFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTrackTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no track to look up, the progress dialog is removed and the failure reported
                // on the next main-loop pass, not during its own prepare call.
                if (mainHandler != null) {
                    mainHandler.post(new Audio452097_TrackInfoErrorRunnable(this));
                }
            }
        }


    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                // The mode comes from preferences, so the check marks match what the indicators
                // show.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the save type codes that saveTrackWithPermission passed on: 1
     * ringtone, 2 notification, 3 alarm. Code 3 maps to sound type 4. A denied or empty result
     * sets nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending save is cleared whatever the outcome, including codes handled by the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen re-reads the manager's status for an expandable playlist:
     * EXPANDED expands again and SAVED loads with the 24-hour max age; any other status does
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio452097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart in progress; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is written only while a lookup is pending, so its absence means no
        // lookup to repeat.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the last value
        // is written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once, registers the three local receivers when they are
     * not registered yet, and refreshes the controls. Each registration is undone in onStop.
     */
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
            // The START action with player type 0 is the intent used to bind the player service.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so it is only bound when the player
            // service is neither bound nor binding.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver means it is still registered, which prevents registering it twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
            filter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Draws the controls from whatever is known now; onServiceConnected draws them again once
        // the service arrives.
        this.updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and forgets cached views.
     */
    protected void onStop() {
        super.onStop();
        // The pause blink ends with the screen; onServiceConnected starts it again.
        stopTimeBlink();

        // The save is skipped while the manager is saving or expanding, since its own result will
        // replace the playlist.
        if ((this.playlistExpandable) && (!Audio452097_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        // A running sync is cancelled; its result is then not applied to the list.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds a bind that is connected, still pending or dropped by the service. Both flags
        // are then reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The cache service is unbound only when its connection reported it bound.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Tints the music controls background with the toolbar swatch color and recolors the icons
     * from the shadow color; -1 for either keeps the theme values.
     */
    protected void onToolbarSwatchReady(int color, int shadowColor) {
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(shadowColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (uri.equals(this.lastBadHtml) == false);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; backing out
     * calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the pending save, then asks the user to open the system write-settings page. OK
     * starts that page with request code 50, which onActivityResult handles; Cancel, another
     * button or backing out clears the pending save.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showConfirmDialog gives both buttons this same listener.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this package.
                                intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
                                Audio452097.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }

                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) no grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * statusText changes even when the title view is missing, so the text is not lost.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * The view is found once and cached until onStop clears its cached views.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * With the refresh item present, a ProgressBar replaces it at once; without it the request is
     * kept in progressPending.
     */
    private void showRefreshAction() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            wait = false;
        }
        progressPending = wait;
    }

    /**
     * Removes the spinner and any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The tag lookup's helpers call these while they swap the progress dialog for the
     * track info dialog. A finished lookup is no longer pending, and the dialog opens scrolled to
     * the top, as in showTrackInfo.
     */
    void clearPendingTrackInfo() {
        this.currentTrackTask = null;
        this.pendingTrack = null;
    }

    /**
     * A reset offset makes the posted scroll in onPrepareDialog go to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills the dialog's views from the fields.
     */
    void refreshTrackInfoDisplay() {
    }

    /**
     * Shows the info dialog for a track with optional stream status. Pending lookup state is
     * cleared right away; the dialog swap is posted to the main handler, so it runs on the main
     * thread after the caller returns.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamStatus info) {
        this.currentTrackTask = null;
        this.pendingTrack = null;
        if (mainHandler != null) {
            // The runnable replaces the progress dialog with dialog 2 after filling every
            // trackInfo field it reads.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Reference comparison: only the exact instance returned by StreamStatus.empty()
                    // counts as "no info". A null info also shows the title alone.
                    if ((info != null) && (info != StreamStatus.empty())) {
                        // Example: title "Radio" with song title "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (trackItem.title + lineSeparator + lineSeparator + info.getSongTitle()) : (trackItem.title);

                        // Builds five status lines: online or offline, current and unique
                        // listeners, peak, max, then bitrate with no trailing separator.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        trackInfoTitle = (trackItem.title);
                    }

                    // Artist, album and year are cleared because stream info has none; the
                    // description comes from the playlist item.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = (trackItem.description);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Plays one row: the local cursor moves first, then the item is read from the adapter. Nothing
     * is sent when the adapter has no item or the service is unbound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The adapter is cast to PlaylistAdapter, which refreshPlaylistView installs.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            // Manual selection turns auto play off before the play request.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            this.titleView = null;

            // When the service is not bound yet, the same play intent is used to bind it;
            // onServiceConnected then redraws the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist with the same id as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (this.audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((this.playlist != null) && (this.playlist.hasSameId(servicePlaylist))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops only when both the timer and the time view exist, and leaves the time visible.
     */
    private void stopTimeBlink() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeDescription = 0;
        switch (ringtoneType) {
            case 1:
                typeDescription = R.string.ringtone;
                break;
            case 2:
                typeDescription = R.string.notification_sound;
                break;
            case 4:
                typeDescription = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(typeDescription);
    }

    /**
     * Second permission step: needs WRITE_EXTERNAL_STORAGE before a sound is set. The save type
     * code doubles as the permission request code, so onRequestPermissionsResult knows which sound
     * to set.
     */
    private void saveTrackWithPermission(int saveTypeCode, int trackIndex) {
        permissionRequestCode = saveTypeCode;
        permissionTrackIndex = trackIndex;

        // Pending values are stored first because the dialog and the permission request finish
        // asynchronously.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When Android says to explain the request, the explanation dialog comes first and OK
            // asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio452097.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio452097.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }

                    }
                },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without an explanation the permission is requested directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {

            // Already granted: save codes map to sound types 1 to 1, 2 to 2 and 3 to 4, and the
            // pending save is cleared.
            switch (saveTypeCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Sends one playlist track to SetRingtoneService as a ringtone, notification or alarm sound.
     * type uses the values 1, 2 and 4; any other value reaching getRingtoneTypeName throws.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be set; the toast names the requested sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((isPhoneDevice() == false) && (type == 1)) {
                        // Only the ringtone type is refused on a device that isPhoneDevice reports
                        // as not a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, its playlist folder and the sound type;
                        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old the file
     * may be in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452097.PlaylistManager.action.LOAD", null, this, Audio452097_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452097_playlist.json");
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current index to
     * this activity's private preferences, a file separate from getAppPreferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist object is handed to the manager through its static setLoadedPlaylist before the
     * SAVE intent runs, so the save works on that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452097.PlaylistManager.action.SAVE", null, this, Audio452097_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452097_playlist.json");
        Audio452097_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A base playlist with
     * folder, origin, modes and owner goes through setLoadedPlaylist; the array ids travel as
     * extras.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio452097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio452097/playlist_878680_495624_452097";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // setLoadedPlaylist must be called before startService so the manager finds this playlist
        // when it expands.
        Audio452097_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452097_track_files);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452097_track_titles);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452097_track_descriptions);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452097_track_types);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", "Audio452097_playlist.json");
        // The manager is asked to save the expanded result to the same playlist file.
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        this.showRefreshAction();
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; a stored name that is not a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Only a missing preferences object reaches this chain: playlist, then service, then
        // SEQUENTIAL.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled again only when there is no local playlist or the
            // two orders differ, so a shared, already shuffled order is not shuffled a second
            // time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))) {
                servicePlaylist.shuffle();
            }

        }

        // The indicator is updated even when neither playlist exists, so the stored mode still
        // shows.
        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so a quick second change replaces the text instead of queueing another
     * toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode; works with either missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a file with this fixed name, separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        if ((this.audioService != null) && (loaded != null)) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Called before the hasSameId and areSame comparisons below, and kept in that
                // order.
                Playlist.prepareComparison();
                // When the service already holds this screen's playlist, only the player state is
                // copied to the loaded one.
                if (!current.equals(this.playlist)) {
                    // A different playlist id means the service keeps its own playlist and nothing
                    // more happens.
                    if (!current.hasSameId(loaded)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The service's index is recomputed when it is -1 or its item is not the one
                    // playing. Example: the service plays uri X, the loaded list has X at index 5,
                    // so the loaded playlist's current index becomes 5.
                    if ((currentIndex == -1) || (!AudioItem.areSame(current.getItem(currentIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loaded.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's current index
                    // unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.playerState = this.audioService.getState();
            }
            // The loaded playlist replaces the service's playlist and its resume position is
            // cleared.
            this.audioService.setPlaylist(loaded);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Puts the current playlist into the list, starts a cache sync, restores the saved scroll
     * position and runs any pending auto play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The first call creates the adapter; later calls swap its playlist so the view keeps
            // its adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio452097));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.startCacheSync();

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if ((this.playlist != null) && (this.audioService != null)) {
                boolean matching;

                // An explicit track plays only when the service is stopped, or paused on another
                // playlist; either way the request is consumed.
                if (this.autoPlayTrack >= 0) {
                    matching = this.playlist.hasSameId(this.audioService.getPlaylist());
                    // A paused service on this same playlist is left alone so a resume keeps its
                    // position.
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matching))) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    // With no explicit track, pendingAutoPlay plays track 0 under the same
                    // conditions.
                    matching = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matching))) {
                        this.playTrack(0);
                    }
                } else {
                    // Nothing was pending, so pendingAutoPlay is already false.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
     * running is replaced.
     */
    private void startCacheSync() {
        // Needs both the cache service and the playlist; the task reads them through its activity
        // field.
        if ((this.cacheService != null) && (this.playlist != null)) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Controls are live only when
     * the service plays this playlist; otherwise everything resets to 0:00 and the no_track title.
     * Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Seek bar units are the service's duration and position values, so positions
                    // map one to one.
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when its view is unknown, no text is set or the
                    // placeholder is shown, so a newer broadcast text is not overwritten.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    String elapsed;
                    // -1 means no position yet, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        elapsed = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    this.setCurrentTime(elapsed);

                    int trackLength = this.audioService.getDuration();
                    String total;
                    if (trackLength != -1) {
                        total = TimeFormatter.format(trackLength);
                    } else {
                        total = "0:00";
                    }
                    this.setTotalTime(total);
                    // While playing, progressUpdater ticks once a second (1000 ms) and re-posts
                    // itself.
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the service, and only while it plays this playlist;
                        // the time label follows the drag either way.
                        if ((fromTouch) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Resets all controls, stops the blink and redraws the list so no row stays marked
                // as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean playing = false;
                this.updatePlayPauseButtons(playing);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent = (isPlaying) && (this.isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it active; other modes set the shuffle icon with
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;


        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both active; OFF and any
     * other value show the repeat icon inactive. The final setColorFilter sets the tint in every
     * case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;

        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Derives both control colors, then tints every control; the shuffle and repeat indicators get
     * the inactive color until their update methods run.
     */
    private void applyThemeColors(int shadowColor) {
        int themeToolbar;
        int iconColor;


        // -1 means no swatch color; the active color is then the primary text color of the
        // toolbar theme, if that theme resolves.
        if (shadowColor == -1) {
            themeToolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeToolbar));
                this.activeColor = iconColor;
            }
        } else {
            activeColor = shadowColor;
        }

        // Starts equal to the active color, in case no toolbar theme is found.
        inactiveColor = activeColor;

        // The inactive color is the toolbar theme's secondary text color; without a toolbar theme
        // it equals the active color.
        themeToolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeToolbar != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeToolbar), this.activeColor);
        }

        // The transport buttons and time labels use the active color.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }


        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator set their final tint.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Reconciles cache entries with files and playback in the background. doInBackground returns
     * whether anything changed, and onPostExecute redraws the list only if so and the task was not
     * cancelled. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync right after construction.
         */
        Audio452097 activity;

        /**
         * For each playlist track that has a cache entry, clears a downloaded flag whose file is
         * gone or storage unavailable, confirms or clears a DOWNLOADED state, starts queued
         * downloads when allowed and stops stale playing marks. Without a bound player only the
         * file checks run.
         */
        protected final Boolean syncCacheStates() {
            boolean isChanged = false;

            // Returns false at once when the playlist or cache service is missing.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
                // With a bound player the current track's state can also be updated.
                if (this.activity.audioService != null) {

                    boolean isPlayingCurrent = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem current = isPlayingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();

                    for (int i = 0; i < numTracks; i++) {

                        // Cancellation is checked before each track, so onStop can end a long loop
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean trackIsCurrent = track.isSameAs(current);
                            // Only tracks with a cache entry get the file checks and state fixes.
                            if (this.activity.cacheService.contains(trackUri)) {
                                CacheItem item = this.activity.cacheService.getItem(trackUri);
                                boolean cached = false;
                                CacheItem.CacheState state;
                                // A file counts as cached only when storage is available, the
                                // entry has a non-empty file name and that file exists.
                                if (item.downloaded) {
                                    if ((cachingEnabled) && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(item.fileName)).exists())) {
                                        cached = true;
                                    }

                                    if (!cached) {
                                        this.activity.cacheService.setDownloaded(trackUri, false);
                                        isChanged = true;
                                    }
                                } else {
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // either gets the flag (file present) or is reset to NONE.
                                    state = item.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((cachingEnabled) && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            cached = true;
                                        }

                                        if (cached) {
                                            this.activity.cacheService.setDownloaded(trackUri, true);
                                        } else {
                                            this.activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }

                                state = item.state;
                                // Queued tracks start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            this.activity.cacheService.download(track.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING marks on any track that is not the one
                                    // the service is playing become STOPPED.
                                    if ((!isPlayingCurrent) || (!trackIsCurrent)) {
                                        this.activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused, whether or not it had a cache entry.
                            if ((isPlayingCurrent) && (trackIsCurrent)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No bound player: only the downloaded-flag and DOWNLOADED-state checks run.
                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        boolean cached;
                        if (this.isCancelled()) {
                            break;
                        } else {
                            AudioItem track= this.activity.playlist.getItem(i);
                            if (track != null) {
                                String trackUri = track.uri;
                                CacheItem.CacheState state;
                                if (this.activity.cacheService.contains(trackUri)) {
                                    CacheItem item = this.activity.cacheService.getItem(trackUri);
                                    if (item.downloaded) {
                                        cached = false;
                                        if ((cachingEnabled) && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(item.fileName)).exists())) {
                                            cached = true;
                                        }

                                        if (!cached) {
                                            this.activity.cacheService.setDownloaded(trackUri, false);
                                            isChanged = true;
                                        }
                                    } else {
                                        state = item.state;
                                        if (state == CacheItem.CacheState.DOWNLOADED) {
                                            cached = false;
                                            if ((cachingEnabled) && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(item.fileName)).exists())) {
                                                cached = true;
                                            }

                                            if (cached) {
                                                this.activity.cacheService.setDownloaded(trackUri, true);
                                            } else {
                                                this.activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                            }
                                            isChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it can pass through the AsyncTask's Object result.
            Boolean result = new Boolean(isChanged);
            return result;
        }

        /**
         * Skipped when cancelled, since the activity may be stopping.
         */
        protected final void notifyIfChanged(Boolean isChanged) {
            if ((this.isCancelled() == false) && (isChanged)) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        protected final void onCancelled() {

        }


        /**
         * Runs on a background thread, so syncCacheStates must not touch views.
         */
        protected Object doInBackground(Object[] params) {
            return this.syncCacheStates();
        }


        /**
         * Runs on the main thread, where redrawing the adapter is allowed.
         */
        protected void onPostExecute(Object result) {
            this.notifyIfChanged((Boolean) result);
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * playlist, apply the stored modes, sync it to the service and redraw; LOADED also saves it
     * and refreshes the controls, EXPANDED hides the spinner. NOT_LOADED starts an expansion, and
     * an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;


            // Set when the service has no playlist or the same id as the old local one, before
            // that playlist is replaced.
            boolean serviceHasCurrentPlaylist = false;
            if ("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Compared with the playlist this screen had before the load, so a service
                    // playing it gets the new one.
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist))) {
                        serviceHasCurrentPlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static field, not the intent; null
                // means nothing to apply.
                Playlist savedPlaylist = Audio452097_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: the service is synced first so its current track carries over, then
                    // the list is redrawn from the new playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded playlist so the file stays current.
                    savePlaylist();
                    // A service that had no playlist or this one now holds the loaded object
                    // itself.
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // A paused service on this playlist restarts the time blink.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a rebuild from resources, which saves
                // its result.
                expandPlaylist();
            } else if ("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist))) {
                        serviceHasCurrentPlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio452097_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when the manager handed no playlist.
                hideRefreshAction();
            } else if ("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valnetia.suaraheroml.Audio452097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; valueOf throws otherwise. Only
                // ERROR_EXPANDING changes the screen.
                String statusString = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive does nothing with any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls; every broadcast is ignored while
     * the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String extraValue;
            String action = intent.getAction();
            // Also returns when the service is unbound, since isPlayingCurrentPlaylist is false
            // then.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action)) {
                extraValue = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);

                // The broadcast must carry a STATE extra naming a PlaybackState constant; valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(extraValue)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (statusText.equals(Audio452097.this.getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws all controls, which also schedules the once-a-second
                    // progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when it was already found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extraValue = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text arriving while the service is stopped and
                // a real title is shown becomes blank, e.g. "Song" while stopped gives "".
                if ((extraValue == null) || (extraValue.length() == 0)) {
                    extraValue = getString(R.string.no_track);
                } else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                    extraValue = "";
                }

                setTrackTitle(extraValue);
            } else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a missing message leaves the title
                // alone.
                extraValue = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                if (extraValue != null) {
                    setTrackTitle(extraValue);
                }
            }
        }
    }

    /**
     * Receives the player service through its ServiceBinder and reconciles playlists. A service
     * with no or an empty playlist gets this screen's; one with the same id has its playlist
     * object adopted here, keeping its order and current track. Pending auto play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();
            // A paused service on this playlist starts the time blink, which onStop had stopped.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Both a playlist and the service are needed before playlists can be reconciled or
            // auto play can run.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist with auto play off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // The service's playlist object becomes the screen's, so both share one object
                    // and list position.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }


                // An explicit track wins over pendingAutoPlay, and both are cleared once handled.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; serviceBinding stays set so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache index is merged in before switching to this screen's own file,
     * then the list's cache states are synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheBound = true;
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Loads and merges "audio_cache.dat", then switches to "Audio452097_cache.dat"; the
            // sync that follows works on the switched file.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchTo("Audio452097_cache.dat");
            startCacheSync();
        }

        // cacheBound false means onStop does not unbind this connection.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, giving a blinking time
     * while paused. Started on pause, ended by stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick shows the label as invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Refreshes the seek bar and elapsed time and re-posts itself every 1000 ms while the service
     * plays; it stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String elapsed;
                    // A position of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        elapsed = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        elapsed = "0:00";
                    }
                    setCurrentTime(elapsed);

                    // Re-posting through the seek bar ties the updates to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Listens for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compares the action with RINGTONE_SET and then ERROR; neither leads to any visible
            // change.
            if (!"com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Sets the starting field values before onCreate runs; the feature flags all start true and
     * shareActionVisible keeps the share item in the options menu.
     */
    public Audio452097() {
        // -1 marks appNameResId, the permission code and index, lastRotation and autoPlayTrack as
        // "none".
        appNameResId = -1;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start with the same value until applyThemeColors replaces them.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionVisible = true;
        timeBlinkVisible = false;
        // Built here, so it posts to the main looper on which Android creates activities.
        mainHandler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Row taps play that row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Audio452097.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex))) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row has an item.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on phones; notification and alarm entries only
            // need their flags.
            if ((this.ringtoneEnabled) && (this.isPhoneDevice())) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    static {
        // Runs once per class load, so every instance shares the same checker.
        Audio452097.enabledByDefault = true;
        Audio452097.parentChecker = new AndromoActivity.ParentChecker();
    }
}
