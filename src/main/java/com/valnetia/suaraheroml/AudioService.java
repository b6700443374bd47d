/*
 * Plays a playlist's tracks with a MediaPlayer inside an Android service. Action intents arrive at
 * onStartCommand and become play, pause, stop, next and previous calls on the held Playlist. play
 * releases any old MediaPlayer, picks a source (a packaged asset, a downloaded copy from the bound
 * AudioCacheService, or the URL) and prepares it asynchronously; onPrepared starts playback and
 * onCompletion advances through the playlist. Every state change goes through setState, which
 * mirrors the state into the playlist, broadcasts it locally and moves the service into or out of
 * the foreground. A PLAY for a playlist the service does not yet hold is parked until a worker
 * thread reports that load, and is then posted to the main thread.
 */
package com.valnetia.suaraheroml;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer. Activities bind to it to hand over their
 * playlist and read its state, and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions;
 * it reports through local broadcasts and shows a notification while a track is loaded. Worker
 * threads read the volatile fields through the getters; everything else runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared; stop returns any state to
     * Stopped, and only Playing and Paused switch back and forth.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Callers get these through the getPlayAction family of getters, and onStartCommand matches
     * them exactly; an intent with any other action, or none, does nothing.
     */
    private static final String ACTION_PLAY = "com.valnetia.suaraheroml.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valnetia.suaraheroml.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valnetia.suaraheroml.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valnetia.suaraheroml.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valnetia.suaraheroml.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.valnetia.suaraheroml.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.valnetia.suaraheroml.extra.PLAYLIST_ID";
    /**
     * Holds a PendingIntent that is sent only when PLAY names a playlist other than the one held.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it in this process.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.valnetia.suaraheroml.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.valnetia.suaraheroml.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.valnetia.suaraheroml.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.valnetia.suaraheroml.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.valnetia.suaraheroml.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.valnetia.suaraheroml.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.valnetia.suaraheroml.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.valnetia.suaraheroml.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The live instance, for the static hooks that PlaylistManager worker threads call. */
    private static volatile AudioService instance;

    /** Milliseconds to seek to once the next track is prepared; then back to 0. */
    public int resumePosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private boolean autoPlay;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * One id per service instance; it serves both startForeground and the request code of the
     * notification's PendingIntent, so each update replaces the same notification.
     */
    private final int notificationId = IdGenerator.next();

    /** The offline cache, bound while the service runs: a downloaded copy plays instead of the URL. */
    private volatile AudioCacheService cache;
    /**
     * cache stays null until this callback runs, so a track played right after onCreate streams
     * from its URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference holds the AudioCacheService, or
            // this cast throws.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** A PLAY for a playlist the service does not hold waits here until that playlist loads. */
    private String awaitedPlaylistId;
    /**
     * Meaningful only while awaitedPlaylistId is set; a newer awaited PLAY overwrites both fields,
     * so only the last request plays.
     */
    private int awaitedTrackIndex;

    /** A fresh load of a playlist, on a PlaylistManager's worker thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read once, so the null check and the post use the same reference even if
        // onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            // Posted to the main thread because playAwaited touches the player and the
            // non-volatile awaited fields.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playAwaited(playlist);
                }
            });
        }
    }

    /** An expansion, with the expanded playlist: an awaited PLAY of its id plays from it. */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        // playAwaited acts only when the id matches the awaited one, so expanding any other
        // playlist changes nothing.
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so onPlaylistLoaded calls from now on find no service to post to.
        instance = null;
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: the service holds playlist "a"; PLAY with id "b" waits for "b" to load,
            // while PLAY with id "a" or with no id plays at once from "a".
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Download, then play: the playlist is loaded again, and onPlaylistLoaded plays.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                // Without a load intent the request just waits, and nothing plays until some load
                // of that id is reported.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // Dropping the wait keeps a later load of that playlist from starting
                    // playback.
                    awaitedPlaylistId = null;
                    sendError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause in any other state, Preparing included, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            // The reason tells the playlist this is a user skip, not the end of a track; when next
            // returns false the current track plays on.
            if ((list != null) && list.next(Playlist.AdvanceReason.MANUAL)) {
                play(list.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if ((list != null) && list.previous()) {
                play(list.getCurrentIndex());
            }
        }
        // The service is not recreated after being killed, so a pending awaited request is lost
        // with it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a playlist; it starts playing only when auto play is on. */
    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist leaves the current track playing; currentItem may then come from
        // the old list.
        this.playlist = playlist;
        if (autoPlay && (playlist != null)) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        // Only in these states has onPrepared run, so only then may position, duration and seeking
        // be read from the player.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The item being played, which the playlist's current index need not point at. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "" without a track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        if (!isPrepared() || currentItem.type.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration of zero or below from MediaPlayer is reported as unknown, -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not one read back after the seek.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            // Changes the playlist's field directly; no broadcast tells receivers about it.
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playAwaited(Playlist loaded) {
        // A load with another id, or any load while nothing is awaited, is ignored.
        if ((awaitedPlaylistId != null) && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            playlist = loaded;
            // The index is not checked here; play returns silently when the playlist has no item
            // at it.
            play(awaitedTrackIndex);
        }
    }

    /**
     * Starts item index of the playlist, interrupting any other track. PLAY on the paused current
     * item resumes it instead.
     */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = (list != null) ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Resuming needs all three: Paused, the same index and the same item. Example: paused at
        // index 2, PLAY 2 resumes, while PLAY 3 builds a new player from the start.
        if ((state == PlaybackState.Paused) && list.isCurrentIndex(index)
                && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one exists, so only one MediaPlayer holds audio
        // and a released player sends no more callbacks.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        // A null or empty title falls back to the uri.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(text);
        // Setting Preparing here posts the notification with the new title while the track loads.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(player, list, item);
            // Returns at once; onPrepared or onError follows later, after play has returned.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers failures such as an illegal argument from setDataSource;
            // fail stops the service and broadcasts the reason.
            fail(e.toString());
        }
    }

    /**
     * An asset plays from the playlist's folder; a remote file plays from its downloaded copy when
     * the offline cache holds one, and is streamed from its URL otherwise, as a live stream is.
     */
    private void setSource(MediaPlayer mp, Playlist list, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String path = ((list.folder != null) && (list.folder.length() > 0))
                    ? list.folder + "/" + item.uri : item.uri;
            // The descriptor is closed once setDataSource returns, which MediaPlayer permits.
            try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            streaming = false;
        } else {
            String path = cachedPath(item);
            mp.setDataSource((path != null) ? path : item.uri);
            // streaming is true only when the URL itself is the source.
            streaming = (path == null);
        }
    }

    /** The file of a downloaded remote track, while the cache counts and the file is there. */
    private String cachedPath(AudioItem item) {
        AudioCacheService cacheService = cache;
        // All four must hold: cache bound, item downloadable, storage available and the cache
        // entry marked downloaded.
        if ((cacheService != null) && item.isDownloadable() && CacheSettings.isStorageAvailable()
                && cacheService.getItem(item.uri).downloaded) {
            String path = cacheService.getFilePath(item.uri);
            // A missing file, despite the downloaded flag, falls back to the URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition is used once and reset, so every later track starts at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on as the repeat and shuffle modes say, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if ((list != null) && list.next(Playlist.AdvanceReason.COMPLETION)) {
            play(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void fail(String reason) {
        AudioItem item = currentItem;
        // The item is read before stop clears currentItem, so the message can still name its
        // title.
        stop();
        sendError(getString(R.string.audio_error_unable_to_play,
                (item != null) ? item.title : "", reason));
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Ends the service once no activity is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Keeps the playlist's state in step, broadcasts it and updates the notification. */
    private void setState(PlaybackState newState) {
        // The field is set before the broadcast, so a receiver that calls getState sees the new
        // value.
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type extra always carries the STREAM ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Stopped takes the notification down; every other state posts it again through
        // startForeground, which also updates its icon and title.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(notificationId, buildNotification());
        }
    }

    /** Shows the track; a tap opens the activity that owns the playlist. */
    private android.app.Notification buildNotification() {
        // The channel is created on every build on API 26 and later; creating an existing channel
        // again does not fail.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Only a paused notification is not ongoing, and it shows the pause icon; every other
        // state shows the play icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon((state == PlaybackState.Paused)
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused);
        Playlist list = playlist;
        // Without an owner class name the notification opens nothing when tapped.
        if ((list != null) && (list.ownerClassName != null)) {
            // The activity is started by class name, with the fromNotification extra set to true.
            Intent open = new Intent().setClassName(this, list.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
