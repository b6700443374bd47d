/*
 * Drives AudioService through start intents under Robolectric, with ShadowMediaPlayer giving every
 * source a fixed length, and watches it through getters and the local STATE_CHANGED and ERROR
 * broadcasts. setUp gives the cache bind a real binder, creates the service and records each state
 * name. Each test sets or requests a playlist, sends an action carrying a track index and then
 * advances the main looper so queued player work and track ends run. The cases cover the play
 * controls, repeat and shuffle at a track's end, an asset that cannot be opened, a track served
 * over local HTTP, and a play that must first load another playlist.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.valnetia.suaraheroml.extra.";
    private static final int TRACK_MS = 400;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets a 400 ms duration and no preparation delay, so a track ends after
        // idling TRACK_MS of main-looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        // Hands the binder of a real, created AudioCacheService to any bind to that component, so
        // the service's bind to the cache connects inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
        controller = Robolectric.buildService(AudioService.class).create();
        // Clearing here lets the last test's getNextStartedService return the load intent instead
        // of this earlier entry.
        shadowOf(app).clearStartedServices(); // the bind to the cache
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the service's onDestroy so each test ends with its service torn down before the
        // next test creates another.
        controller.destroy();
    }

    /** The three asset tones of screen 452090 (its list also holds a remote track). */
    private Playlist assetPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio452090/playlist_878680_495624_452090";
        // The four arrays run in parallel: file, title, description and type at the same index
        // make one track, so Tone A is index 0 and Tone E index 2.
        return expander.expand(new String[] {"tone1.wav", "tone2.wav", "tone3.wav"},
                new String[] {"Tone A", "Tone C sharp", "Tone E"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
    }

    /**
     * Delivers the action as a start command carrying the track index, then idles 20 ms so work
     * the service posts to the main looper runs before the caller asserts.
     */
    private void send(String action, int index) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
        idle(20);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStops() {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals("Tone A", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        states.clear();
        // Clearing first shows that resuming from pause broadcasts exactly one state, Playing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states);
        service.seekTo(200);
        // Runs the tasks already due on the main looper without moving the clock, so the seek
        // takes effect before the position is read.
        idle(0);
        assertTrue(service.getCurrentPosition() >= 200);
        send(service.getNextAction(), 0);
        assertEquals("Tone C sharp", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Starts at the last track, index 2; with ONE_TRACK the end of its 400 ms replays index 2
        // instead of moving on or stopping.
        send(service.getPlayAction(), 2);
        idle(TRACK_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 2 wraps to index 0.
        idle(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            idle(TRACK_MS);
            played.add(playlist.getCurrentIndex());
        }
        // The shuffled order starts at the current track, so the third end wraps back to it.
        assertEquals(3, played.stream().distinct().count());
        assertEquals(0, (int) played.get(2));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, three track lengths let playback run past the last track, after which
        // the service reports stopped.
        idle(3 * TRACK_MS);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.valnetia.suaraheroml.broadcast.ERROR"));
        // A one-track list naming an asset file that cannot be opened.
        service.setPlaylist(new Playlist.PlaylistExpander(app).expand(new String[] {"missing.wav"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        // The error message starts with "Unable to play" followed by the track's title.
        assertTrue(errors.get(0).startsWith("Unable to play Missing"));
    }

    @Test
    public void streamsARemoteFileFromItsUrl() throws Exception {
        byte[] tone;
        // Reads the bytes of the first tone so the HTTP track carries the same content as the
        // asset track.
        try (InputStream in = app.getAssets().open("Audio452090/playlist_878680_495624_452090/tone1.wav")) {
            tone = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone1.wav";
            // The shadow player does no networking; the served length gives the duration instead.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(url))
                    ? new ShadowMediaPlayer.MediaInfo(wavMillis(url), 0) : null);
            service.setPlaylist(new Playlist.PlaylistExpander(app).expand(new String[] {url},
                    new String[] {"Remote"}, new String[] {""}, new String[] {"remote"}).build());
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
            assertEquals(TRACK_MS, service.getDuration());
        } finally {
            server.stop(0);
        }
    }

    private static int wavMillis(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // For the duration assertion to hold, the served file must give 400 here, that is 44 +
            // 400 × 16 = 6444 bytes.
            return (in.readAllBytes().length - 44) / 16;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // Expands and saves the Audio452098 list with PlaylistManagerTest's helpers so the load
        // intent below finds its file.
        PlaylistManagerTest.start(PlaylistManagerTest.expandIntent());
        Intent load = Audio452098_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        // Asks for track 2 of a playlist id the service does not hold and passes a PendingIntent
        // it can fire to load that list.
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", PlaylistManagerTest.FOLDER)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)))
                .startCommand(0, 1);
        // Nothing plays yet; the service holds no playlist until the load has run.
        assertNull(service.getPlaylist());
        // Firing the PendingIntent started the manager service, and the test now runs that intent
        // by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Running the sent load and then idling is what gives the service the playlist; it then
        // plays the requested index 2, Tone E.
        PlaylistManagerTest.start(sent);
        idle(20);
        assertEquals(PlaylistManagerTest.FOLDER, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getNowPlayingText());
    }
}
