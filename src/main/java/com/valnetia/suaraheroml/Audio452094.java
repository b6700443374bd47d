/*
 * Shows one screen's fixed track list and drives playback of it through a bound AudioService,
 * while a bound AudioCacheService tracks per-track download and playback state. The list is built
 * directly from resource arrays, or, when it is expandable, loaded or expanded by the
 * Audio452094_PlaylistManager service, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters in reverse. The playlist field is shared with the
 * playback service: whenever the service already holds a list with the same id, that copy is
 * adopted so both sides agree on the current track. Shuffle and repeat choices persist in shared
 * preferences. Track details are fetched behind progress dialog 3 and shown in dialog 2.
 */
package com.valnetia.suaraheroml;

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

public class Audio452094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String APP_TAG = "Audio452094";
    /**
     * Keys under which onSaveInstanceState stores, and onCreate reads back, the track-info dialog
     * state, the refresh-spinner state, the status text and the expandable flag. AUTO_PLAY_TRACK
     * is the exception: onCreate reads it as an extra of the launching Intent, not from the saved
     * bundle.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Name of the private preferences file that holds the shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE. The list scroll position and current track are written by
     * saveListState to the activity's own getPreferences file instead, so the two sets of values
     * live in different files.
     */
    private static final String SHARED_PREFS_NAME = "com.valnetia.suaraheroml.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Formats to "Audio452094_playlist.json". Every load, save and expand request sends this same
     * file name, so all three operations address one saved playlist.
     */
    private static final String PLAYLIST_NAME = String.format("%s_playlist.json", APP_TAG);

    private static boolean enabledByDefault = true;
    /**
     * Used only by isParentReachable, which asks it whether a parent screen can be reached under
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo. The share actions then use it to
     * name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Together with pendingPosition, this remembers which ringtone-type request (menu group 1 to
     * 3) and which list position are waiting on a permission. -1 in both means nothing is pending.
     * onRequestPermissionsResult, onActivityResult and the dialog cancel paths reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so quickly repeated mode changes replace the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * These colours keep fixed defaults only until applyThemeColors runs at the end of onCreate.
     * It sets accentColor from the toolbar theme or swatch and derives iconColor from it.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int iconColor = -536870913;

    /**
     * True when the track list has to be expanded by the playlist manager rather than built
     * straight from resources. It chooses the load path in onCreate, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean shouldAutoPlay;
    private boolean retainedInstance;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the deferred spinner, and the flag is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is kept across recreation.
     */
    private boolean needRefreshAction;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is raised before bindService returns and serviceBound only once the
     * connection arrives. onStart checks both so it never binds twice while a connection is still
     * pending, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog (id 2) should be shown. onPrepareDialog fills it only when
     * this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * The item whose details are being fetched behind progress dialog 3. It is parcelled into the
     * saved state so a recreated screen restarts the lookup. pendingTask is the running lookup,
     * kept so cancelling or onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * A stream URL checked by differsFromLastBadUrl. A live-stream item whose URI equals it skips
     * the metadata fetch and shows empty stream info. It is kept across recreation under
     * LAST_BAD7_HTML.
     */
    volatile String lastBadUrl;
    /**
     * Text for dialog 2, written by fillTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState so the dialog can be rebuilt after rotation without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;

    /**
     * The list shown in the RecyclerView. It is replaced when the manager delivers a loaded or
     * expanded list, or by the service's own copy when the ids match.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheConnectionTask pendingPlaylistLoader;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;

    /**
     * The view fields are looked up lazily on first use. onStop nulls seekBar and trackTitleView
     * so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Several places
     * compare it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Null until the options menu is created, or when the refresh item was removed.
     * startRefreshAnimation defers the spinner while this is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each flag gates both adding its context-menu entry in onCreateContextMenu and acting on it
     * in onContextItemSelected. shareActionVisible keeps the share item in the toolbar instead of
     * removing it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on each blink tick. The runnable applies the current value before flipping it, so a
     * blink that starts with false first hides the elapsed time.
     */
    private boolean blinkOn = false;

    /**
     * Built during construction on the main thread, so runnables posted to it, such as the dialog
     * swaps in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching Intent's AUTO_PLAY_TRACK extra, -1 for none. It is
     * consumed once, either by onServiceConnected or by refreshAdapter, whichever finds both the
     * playlist and the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when AudioService is bound. It reconciles the service's playlist with this screen's
     * list, runs any pending auto-play, and refreshes the controls and indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service whose get() can yield null, so
            // everything below checks audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A session of this list that was left paused resumes its blinking elapsed time as
            // soon as the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list with the same id replaces the local one, so the rows
                // show the service's current track and state. A non-empty list with another id
                // belongs to another session and is left alone. An empty or missing list is seeded
                // with ours.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.hasSameId(serviceList))
                    {
                        playlist = serviceList;
                        // A zero resume position and auto-play off make handing over the list a
                        // quiet operation that starts nothing by itself.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over the plain auto-play flag, and both are cleared
                // so a later reconnect does not replay. For example, launching with
                // AUTO_PLAY_TRACK 3 calls playTrackAt(3) and then sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Called when AudioCacheService is bound. It selects this screen's cache file and then
     * reconciles cache state with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is merged first and the service is then switched to this
            // screen's own file ("Audio452094_cache.dat"), before startCacheSync reads any
            // entries.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchTo(APP_TAG + "_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingPlaylistLoader is only ever cleared here, when the cache service goes away.
            pendingPlaylistLoader = null;
        }
    };

    /**
     * While playback of this list is paused, the elapsed-time text flashes; startBlink and
     * stopBlink drive this timer.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 means none
     * is known: the bar gets -1, which ProgressBar clamps to its minimum, and the text reads
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio452094_activity_title);
    }

    /**
     * Always yields "audio_event", since "Audio" is lower-cased and "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // True when the helper finds a parent screen reachable under the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the private preferences file named by SHARED_PREFS_NAME. All instances of this
     * screen share it, so shuffle and repeat choices persist across launches.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to expand this screen's track list from its four resource
     * arrays and save the result to PLAYLIST_NAME. The reply arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast to PlaylistManagerReceiver, which adopts the list and stops the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452094_PlaylistManager.class);

        // The builder carries the asset folder, the stored shuffle and repeat modes and this class
        // as owner. Its result is placed in the manager's static slot, which
        // PlaylistManagerReceiver later reads back.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio452094/playlist_878680_495624_452094";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio452094_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452094_track_files);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452094_track_titles);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452094_track_descriptions);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452094_track_types);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved PLAYLIST_NAME file, with maxAgeMillis as its age limit.
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.LOAD", null, this, Audio452094_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        String eventName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Marks the position current in the local list first, so the rows show it even when nothing
     * plays. Playback starts only when the adapter has an item there and a service reference
     * exists. The list is then handed to the service and a play intent carries the index as
     * TRACK_INDEX.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next updatePlaybackUi take the title from
            // the service again, rather than keeping the previous track's text.
            trackTitleView = null;

            // After a disconnect the same play intent is used to rebind. onServiceConnected then
            // refreshes the controls, so this path returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on the first call, passing this screen as the click and context-menu
     * listener, and on later calls swaps in the current playlist. It then starts a cache sync,
     * restores the scroll position saved by saveListState, and runs any pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452094);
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

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" is the first fully visible row recorded by saveListState; it defaults to
            // 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean matches = playlist.hasSameId(serviceList);

                // Auto-play runs only when the service reports stopped, or when it is paused on a
                // different playlist. A paused session of this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrackAt(autoPlayTrack);
                }

                // The index is cleared even when playback was skipped, so a paused session of this
                // list is not restarted by a later refresh either.
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean matches = playlist.hasSameId(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrackAt(0);
                }
            }

            // Cleared only when both the playlist and the service exist. Otherwise the flag stays
            // set for onServiceConnected to act on.
            shouldAutoPlay = false;
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
     * running is replaced.
     */
    private void startCacheSync()
    {
        if (cacheService != null && playlist != null)
        {
            if (cacheTask != null)
            {
                // cancel(true) also interrupts the worker thread; doInBackground checks
                // isCancelled before each item, so an old sync stops within one item.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads everything through this back-reference, so it must be set before
            // execute hands the task to the background thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The stored preference decides; when nothing is stored, SEQUENTIAL is the default. valueOf
     * never returns null, so the playlist, service and SEQUENTIAL fallbacks run only when
     * getSharedPreferences returns null. A stored name that no longer matches a constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Mirrors getShuffleMode for repeat: a stored REPEAT_MODE name wins, OFF is the default, and
     * the later fallbacks are reached only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Records the first fully visible row, plus the player state and current index when a playlist
     * exists. NO_POSITION (-1), returned for example when no row is fully visible, is stored as 0.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text "listening to …" from an item's tags. Title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". A remote item also appends a space and its
     * URI. Without a title only the URI is used, and with neither the format receives an empty
     * string.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        String message;

        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    // Album leads the parentheses, followed by artist and year; without an album,
                    // artist leads; the year alone appears only when both are missing.
                    String titleAlbumArtist = title + " (";

                    if (hasAlbum)
                    {
                        titleAlbumArtist += album;

                        if (hasArtist)
                        {
                            titleAlbumArtist += ", " + artist;
                        }

                        if (hasYear)
                        {
                            titleAlbumArtist += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        titleAlbumArtist += artist;

                        if (hasYear)
                        {
                            titleAlbumArtist += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        titleAlbumArtist += year;
                    }

                    titleAlbumArtist += ")";
                    title = titleAlbumArtist;
                }

                text = title;

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        message = getString(R.string.listening_to, text);

        return message;
    }

    /**
     * Fills the fields read by the track-info dialog. StreamStatus is compared by reference with
     * StreamStatus.empty(). Artist, album and year are always cleared, so those rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info)
    {
        String shoutcastText;

        if (info != null && info != StreamStatus.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // A stream that reports a current song shows the item title, two line separators and
            // then the song. For example, "Radio X" and "Tune" give "Radio X", a blank line, then
            // "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // A non-zero status reads as online. The listener counts and bitrate are formatted
            // into one line each, with no separator after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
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
    void clearPendingTrackInfo()
    {
        pendingTask = null;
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

    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        // The lookup is over, so it is no longer pending. Without this, onSaveInstanceState would
        // parcel the item again and a recreated screen would restart the fetch.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog swap is posted to the main-thread handler, so callers on other threads
            // can use this method. Progress dialog 3 is removed so it is rebuilt fresh next time.
            // The fields are filled before showDialog(2) because onPrepareDialog reads them.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected decodes from both. Only valid positions get a menu, the track-info
     * entry needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position that onCreateContextMenu stored. -1 cannot be a
        // position, so such items go to the superclass.
        int position = item.getItemId();
        Intent intent = null;

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 set ringtone, notification or alarm sound. On API 23 and later, the
            // write-settings screen comes first when that permission is missing. Either path then
            // goes through the storage-permission step.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                return true;

            // Shares the tapped track's listening text as plain text. When the text is empty, the
            // app's name is used in its place. A missing item or playlist shows a toast and shares
            // nothing.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;

            // Stores the item and opens progress dialog 3. onPrepareDialog then starts the lookup
            // that ends in showTrackInfo.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        boolean streaming = audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads a non-live track and plays it when the download finishes. The service is
            // given a PendingIntent whose play intent carries the index, playlist id, manager
            // action prefix, title and a second PendingIntent that reloads the saved list. The
            // bound cache service is used directly when present; otherwise a DOWNLOAD intent is
            // sent to the cache service.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452094_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio452094_PlaylistManager.loadIntent(this, PLAYLIST_NAME);
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // load intent and the play intent do not collapse into one shared
                        // PendingIntent.
                        playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
                                intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    else
                    {
                        // break leaves the switch and reaches the final return true, so every case
                        // here still reports the item as handled.
                        break;
                    }
                }
                else
                {
                    break;
                }

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                return true;

            // Queues a plain download of a non-live track without auto-play, through the bound
            // cache service or a DOWNLOAD intent when it is not bound.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
                return true;

            // Cancels a running download; this needs the bound cache service, as no intent path
            // exists for it.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
                return true;

            // Both entries play the tapped track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(position);

                eventName = getAnalyticsEventName();
                label = getActivityTitleForAnalytics();
            break;

            // Pause and stop act only when the service holds this list and the tapped row is its
            // current track. Otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            break;

            case 17:
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            break;

            // Resets a track's saved progress to 0. For the current track of this list the player
            // also seeks to 0. For other tracks only the cache entry is reset, which needs the
            // cache service. The rows are redrawn when either reset happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            return true;

            // Deletes a cached file through the bound cache service, or with a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Type codes are 1 ringtone, 2 notification and 4 alarm. Menu group 3 therefore maps to type
     * 4, and any other code throws.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int type_label_resid;

        switch (type)
        {
            case 1: type_label_resid = R.string.ringtone; break;
            case 2: type_label_resid = R.string.notification_sound; break;
            case 4: type_label_resid = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type_label_resid);
    }

    /**
     * pendingRequestCode holds the menu group (1 to 3) and pendingPosition holds the list
     * position. Together they let the permission result finish the request. If storage is already
     * granted, the action runs now and both values reset to -1.
     */
    private void requestStorageAndSet(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1:
                    setRingtoneOrSound(position, 1);
                    break;
                case 2:
                    setRingtoneOrSound(position, 2);
                    break;
                case 3:
                    setRingtoneOrSound(position, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The rationale dialog asks first. OK then requests the permission using
            // pendingRequestCode as the request code, so onRequestPermissionsResult can map it
            // back to the menu group. Cancel, back or any other button drops the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio452094.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
        }
        else
        {
            // The menu group itself (1 to 3) is the request code, matched by the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Confirms, then opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the permission again and continues to the storage step with the
     * remembered group and position. Declining or cancelling clears both values.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
                                    startActivityForResult(intent, 50);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and, for type 1 only, that the device has telephony. It
     * shows a toast at the first failure. Otherwise SetRingtoneService receives the item, its
     * asset folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == 1)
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
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Before API 23 (Android M) there is no runtime write-settings permission, so the result is
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, reports false.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // The time text is forced visible again so a blink stopped mid-cycle never leaves it
        // hidden. Nothing happens until currentTimeView has been looked up.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The service's now-playing text is preferred while it is prepared, with the URI
            // appended for remote items. Otherwise the local current item is formatted by
            // buildListeningText, and as a last resort the app name is used.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Saves the scroll position first, because the new list replaces the adapter's data,
            // and then starts a fresh expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the superclass also sees them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries count as handled only when a playlist exists; without one they change
            // nothing and fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls the current track to the top of the list with an offset of 0, or shows a
            // toast when there is no valid current index.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon, or removed entirely when
        // shareActionVisible is false.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Its reference lets a spinner that
        // was requested earlier, marked by progressVisible, start now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked. The repeat switch defaults to the off entry for OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:   id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  id = R.id.repeat_mode_all;    break;
                    default: break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // A ProgressBar as the action view replaces the refresh icon with a spinner.
            // progressVisible is cleared because nothing remains deferred.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressVisible = false;
        }
        else
        {
            // Deferred until the refresh menu item exists
            progressVisible = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // progressVisible is cleared even without a menu item, so a deferred spinner is dropped as
        // well.
        progressVisible = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean fetchPending = false;

        setToolbarTitle(R.string.Audio452094_activity_title);

        // The music-control bar is inflated from a stub. With an inflated id of NO_ID, the
        // inflated root keeps its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();

            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick, which switches on
        // the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in many
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // The track-info state is restored. A parcelled pendingItem means a lookup was running
        // when the screen was destroyed, and fetchPending then forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                fetchPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                // Passing the text through setTrackTitle restores both the view and statusText.
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built at once from the resource arrays and shown. When the manager is busy, its
        // pending broadcast will deliver the list. On a fresh start only the flags are computed,
        // and the spinner restarts if an expansion is running.
        if (!Audio452094_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452094_track_types, R.array.Audio452094_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). A dialog being shown or a
                // pending lookup requests an age of 0 instead.
                long maxAgeMillis = showingTrackInfo || fetchPending ? 0L : 86400000L;

                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio452094/playlist_878680_495624_452094";

                // fromResources fills the builder from the four parallel arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio452094_track_files, R.array.Audio452094_track_titles, R.array.Audio452094_track_descriptions, R.array.Audio452094_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452094_track_types, R.array.Audio452094_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio452094_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme, since no palette
        // swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback and cache services at most once per start and registers the three local
     * receivers. The controls are then refreshed: until the connection arrives, audioService may
     * be null, and the controls show the no-track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
            // Player type 0 goes with the START action that creates the playback service.
            intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Only these five service broadcasts reach AudioServiceReceiver, which ignores them
            // unless the service holds this list.
            IntentFilter audioIntentFilter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneSetIntentFilter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
            ringtoneSetIntentFilter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
            ringtoneSetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The pause blink ends with the screen; onServiceConnected starts it again.
        stopBlink();

        // The list is not saved while the manager is already saving or expanding it.
        if (playlistExpandable && !Audio452094_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a connection still pending, which is why serviceBinding is
        // checked. audioService keeps its reference after this.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's status:
     * EXPANDED re-expands, and SAVED reloads a saved file up to 24 hours old. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio452094_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is parcelled only while a lookup is running. onCreate then sees it and the
        // prepared dialog 3 restarts the fetch.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing and its view exists. Otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView  = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }

        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, progressVisible);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Save the list position and current playlist state

        super.onPause();

        // saveListState writes the scroll position and current track whenever the screen leaves
        // the foreground.
        saveListState();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 means no swatch was found, and the control bar keeps its background. The title colour
        // still goes to applyThemeColors, which uses it as the accent unless it is also -1.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty.
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the playback
     * service's state, on a background thread. It returns whether any entry changed. onPostExecute
     * then redraws the rows; a cancelled run redraws nothing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio452094 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // keepDownloads reflects whether storage is usable, and queueDownloads whether
                // queued downloads may start now.
                boolean keepDownloads = CacheSettings.isStorageAvailable();
                boolean queueDownloads = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current so
                    // no track of this list matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the mark. An entry whose state says
                                // DOWNLOADED without the mark gets the mark back when its file
                                // exists, and falls back to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    boolean canKeep = keepDownloads && activity.isCacheFileExisting(cacheItem.fileName);
                                    if (!canKeep)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canKeep = keepDownloads && activity.isCacheFileExisting(cacheItem.fileName);
                                    if (canKeep)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not live. An entry still marked
                                // playing or streaming that is not the service's current track is
                                // set to STOPPED.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSamePlaylist || !isSameItem)
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (isSamePlaylist && isSameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the file-versus-flag reconciliation runs;
                    // playback states are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean canKeep = keepDownloads && activity.isCacheFileExisting(cacheItem.fileName);

                                    if (!canKeep)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canKeep = keepDownloads && activity.isCacheFileExisting(cacheItem.fileName);

                                    if (canKeep)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result travels as an Object because the task is a raw AsyncTask; onPostExecute
            // casts it back and auto-unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean result = (Boolean) resultObject;

            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    /**
     * The view is found on first use and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Resets the bar to 0 and the elapsed time to "0:00", looking up the seek bar first if needed.
     */
    private void resetProgress()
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

    private boolean differsFromLastBadUrl(String url)
    {
        boolean isNew =  url != null && !url.equals(lastBadUrl);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            // An indeterminate spinner shown while the track lookup runs. Cancelling it stops
            // pendingTask, clears the pending state and removes the dialog, so the next request
            // builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The title, then the artist, album, year, stream and description sections, each
                // with heading, divider and text. A section is shown only when its text is
                // non-empty and is set to GONE otherwise. A missing title shows a placeholder
                // string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View view;

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length()> 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting the scroll runs it after the description has been laid
                                // out, so the saved offset is not clamped against an empty
                                // ScrollView.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing dialog 3 starts the lookup, so showing it again after recreation restarts
            // it from the restored pendingItem. Live streams use MetadataFetchTask unless their
            // URI equals lastBadUrl. Asset tracks use AssetInfoTask, and other files use
            // StreamInfoTask. All of these end in the result helpers, which swap in dialog 2.
            case 3:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream())
                    {
                        if (differsFromLastBadUrl(item.uri))
                        {
                            pendingItem = item;
                            Audio452094_TrackInfoResultListener resultListener = new Audio452094_TrackInfoResultListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        Audio452094_TrackInfoReadyCallback readyCallback = new Audio452094_TrackInfoReadyCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(readyCallback);
                            pendingTask = assetTask;

                            try
                            {
                                String uri = item.uri;
                                // The list is not loaded yet when a turned screen shows this again.
                                String folder = (playlist != null) ? playlist.folder : "Audio452094/playlist_878680_495624_452094";

                                if (folder != null && !"".equals(folder))
                                {
                                    // An asset is opened relative to the playlist folder. For
                                    // example, "track.mp3" becomes
                                    // "Audio452094/playlist_878680_495624_452094/track.mp3".
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, nothing is left pending and a
                                // fallback runnable is posted instead, so the dialog still moves
                                // on.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio452094_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(readyCallback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example when dialog 3 is shown again after the
                    // lookup finished, an error runnable is posted to the handler.
                    if (handler != null)
                    {
                        handler.post(new Audio452094_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Any running track lookup is cancelled and the pending item dropped, and the service
        // reference is released before the superclass tears the screen down.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        // Play hands the local list to the service and plays its current index. The index is 0
        // when there is no playlist, and whatever getCurrentIndex returns, possibly -1, when
        // nothing is selected.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                int trackIndex = 0;
                Intent intent;

                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, previous and next are sent to it. Otherwise only
            // the local current index moves and the rows are redrawn, so the highlighted track
            // changes without playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (mode)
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
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the menu groups passed by requestStorageAndSet; group 3 maps to
        // ringtone type 4. Only a first result of PERMISSION_GRANTED sets the sound.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared whatever the outcome, so a later result cannot reuse a
        // stale position.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the
            // permission is now granted and a request is remembered, the storage step continues;
            // otherwise the request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                    {
                        requestStorageAndSet(pendingRequestCode, pendingPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. Neither result changes
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists are adopted, the loaded
     * one is saved again, a list that failed to load is expanded instead, and the refresh spinner
     * stops after expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService stays true only when a service exists and its list is null or has
                // the same id as the current one. A service playing another list is not given
                // ours.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                {
                    updateService = false;
                }

                // The stored shuffle and repeat choices are applied to the freshly loaded list, so
                // loading never resets what the user picked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio452094_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same ownership rule as for a loaded list. An expanded list is not saved
                // here, since expandPlaylist asked the manager to save it after expanding.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio452094_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach this block. An expansion error stops the spinner; saving
            // and loading errors change nothing.
            if (!"com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valnetia.suaraheroml.Audio452094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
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
            // Cache broadcasts are not acted upon
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but drops every broadcast unless the service
     * holds this screen's list.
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
                String state = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
                intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    // Stopped resets progress and blanks a real title. Playing refreshes
                    // everything. Paused shows play and starts the blink. The rows are redrawn
                    // after each state.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position in milliseconds from the service moves the bar and the elapsed text,
            // provided the seek bar has been found.
            if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A stopped service that already shows a
                // real title gets a blank title instead of new text.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only ERROR broadcasts reach this block, and their message replaces the track title.
            if (!"com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valnetia.suaraheroml.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when the cache service is bound and the name is non-empty, and the path that the
     * service builds for it exists on disk. A null or "" name gives false without touching the
     * file system.
     */
    private boolean isCacheFileExisting(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Hands newList to the service while keeping the service's place in it. This applies when the
     * service holds a different list with the same id. If that list's current item still matches
     * the service's current item, its index is reused. Otherwise the item is searched in newList
     * by identity, then by URI. A list with a different id returns early, and nothing is handed
     * over.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepareComparison();

                // The comparison is against the playlist field; both callers assign the new list
                // to it before calling, so this checks whether the service already holds an equal
                // list.
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.hasSameId(newList))
                    {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newList.indexOf(current);

                            if (index == -1)
                            {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The list takes the service's playback state, so the rows show playing or paused
                // for the right track.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the shuffle mode to the local list, reshuffling it for SHUFFLE. The service's list
     * is reshuffled only when its order differs from the local list, or when there is no local
     * list. The mode is then persisted and announced when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist serviceList = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                {
                    serviceList.shuffle();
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
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the indicator and
     * persists the choice. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener receives both OK (BUTTON_POSITIVE) and Cancel (BUTTON_NEGATIVE);
     * callers switch on which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the plain icon colour, and SHUFFLE tints the current
     * drawable with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null)
        {
            int color = iconColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF shows the repeat icon in the plain icon colour, ONE_TRACK the repeat-one icon in
        // accent, and ALL_TRACKS the repeat icon.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            int color = iconColor;

            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicatorView.setColorFilter(color);
                    color = accentColor;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compares ids only, so it stays true while the service is stopped or paused, as long as the
     * service holds a list with this id.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Re-reads every control from the service and does nothing when the layout has no seek bar.
     * When the service holds this list and is prepared, it sets the bar range to the duration,
     * refreshes the title and times, and starts the one-second updater if playing. Without this
     * list it disables the bar, zeroes both times, shows no_track and redraws the rows.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is taken when no title view is cached yet, no status text
                    // exists, or only the no_track placeholder is shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled, so the updater's own setProgress calls do
                        // not seek. The elapsed text follows the thumb even when the service holds
                        // another list, though a seek is sent only for this list.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible. Pause appears only when playing and the
        // service holds this list; otherwise play is shown.
        boolean isPlaybackActive = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaybackActive)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaybackActive)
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
     * Places the current playlist in the manager's static slot and asks the manager to save it to
     * PLAYLIST_NAME; the reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valnetia.suaraheroml.Audio452094.PlaylistManager.action.SAVE", null, this, Audio452094_PlaylistManager.class);
        intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio452094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so onSaveInstanceState can still
        // restore it later.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A titleTextColor of -1 means no colour was given. accentColor is then taken from the toolbar
     * theme's primary text colour, and keeps its previous value when that theme attribute is
     * missing. iconColor is the theme's secondary text colour, with the accent passed along, or
     * the accent itself when there is no theme. Play, pause, previous, next, the title and both
     * times use the accent; shuffle and repeat use iconColor.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = titleTextColor;
            }
        }
        else
        {
            accentColor = titleTextColor;
        }

        iconColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }
}
