/*
 * Exercises the expand, load and cancel jobs of Audio452098_PlaylistManager by starting it with
 * intents the way the system does and recording every local broadcast it sends. Expansion builds
 * the playlist from resource arrays into the manager's static loaded playlist and saves it as JSON
 * in the app's files directory. Loading reads that file back and judges its stored timestamp
 * against a max age. The static start, action and expandIntent helpers and the FILE and FOLDER
 * constants are also used by AudioServiceTest to prepare a saved list.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of a PlaylistManager, through Audio452098_PlaylistManager; the others share its code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.valnetia.suaraheroml.Audio452098.PlaylistManager.";
    static final String EXTRA = "com.valnetia.suaraheroml.PlaylistManager.extra.";
    static final String FILE = "Audio452098_playlist.json";
    static final String FOLDER = "Audio452098/playlist_878680_495624_452098";
    /**
     * One day in milliseconds, the max age for a normal load.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // Keeps every broadcast in arrival order, so last() can check the newest.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the manager of the intents with each of them, as Android does, then lets its worker and the main looper run. */
    @SuppressWarnings("unchecked")
    static void start(Intent... intents) {
        // Loads the service class named by the first intent's component, so start works for any
        // manager class; every intent is assumed to target that same class.
        IntentService manager = Robolectric.buildService((Class<? extends IntentService>) ReflectionHelpers.loadClass(
                PlaylistManagerTest.class.getClassLoader(), intents[0].getComponent().getClassName())).create().get();
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker looper lets every start command reach the service before any is
        // handled, which is how the cancel test gets CANCEL in while LOAD is still queued.
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count from 1, as the system assigns them.
            manager.onStartCommand(intents[i], 0, i + 1);
        }
        shadowOf(worker).unPause();
        // The worker handles the queued intents first; only then does idling the main looper
        // deliver the broadcasts they sent.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audio452098_PlaylistManager.class);
    }

    static Intent expandIntent() {
        // Seeds the loaded playlist with an empty one that carries only the folder; the expansion
        // reports FOLDER as the playlist id and keeps it as the folder.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        shell.folder = FOLDER;
        Audio452098_PlaylistManager.setLoadedPlaylist(shell.build());
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio452098_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio452098_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio452098_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio452098_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS limits how far the stored timestamp may be from now; the age test
        // shows that 0 turns the check off.
        return action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String last(String broadcast) {
        Intent intent = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        // Fails unless the newest broadcast has the given action, then returns its STATUS extra,
        // which may be null.
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    /** Saves the playlist file, then moves its stored time by the given offset. */
    private void saveAged(long offset) throws Exception {
        start(expandIntent());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Subtracting moves the stored time into the past; a negative offset such as -60000 puts
        // it one minute in the future.
        json.put("timestamp", json.getLong("timestamp") - offset);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // Drops the expand and save broadcasts so the caller sees only what follows.
        received.clear();
    }

    @Test
    public void expandBuildsTheListFromItsArraysAndSavesIt() {
        start(expandIntent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(FOLDER, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        last("PLAYLIST_SAVED");
        Playlist expanded = Audio452098_PlaylistManager.getLoadedPlaylist();
        // The Audio452098 arrays give four tracks, and the fourth is downloadable.
        assertEquals(4, expanded.size());
        assertEquals(FOLDER, expanded.folder);
        assertEquals("Tone C sharp", expanded.getItem(1).title);
        assertTrue(expanded.getItem(3).isDownloadable());
        assertEquals(PlaylistStatus.SAVED, Audio452098_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void aSavedListLoadsFreshAsItWasSaved() throws Exception {
        saveAged(0);
        Playlist saved = Audio452098_PlaylistManager.getLoadedPlaylist();
        start(load(DAY));
        last("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio452098_PlaylistManager.readStatus(app));
        Playlist loaded = Audio452098_PlaylistManager.getLoadedPlaylist();
        // A fresh load builds a new object that matches the saved one in id and track order.
        assertTrue(loaded != saved && loaded.hasSameId(saved) && loaded.hasSameOrder(saved));
        assertEquals(FOLDER, loaded.folder);
    }

    @Test
    public void theAgeCheckRejectsOldAndFutureFilesUnlessTheMaxAgeIsZero() throws Exception {
        // DAY + 60000 makes the file a minute older than the one-day limit, so it is STALE; with
        // max age 0 the same file loads.
        saveAged(DAY + 60000);
        start(load(DAY));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));
        start(load(0));
        last("PLAYLIST_LOADED");
        // A timestamp one minute ahead of now is also reported STALE.
        saveAged(-60000);
        start(load(DAY));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aMissingFileIsNotFoundAndAnUnreadableOneOrNoFileNameIsAnError() throws Exception {
        // No file exists yet, so the load reports NOT_FOUND.
        start(load(DAY));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED"));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(load(DAY));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED"));
        // An empty filename yields an ERROR broadcast instead of PLAYLIST_NOT_LOADED, with the
        // same ERROR_LOADING status as an unparsable file.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", last("ERROR"));
    }

    /** A cancelled expansion: PlaylistManagersTest. */
    @Test
    public void cancelStopsALoad() throws Exception {
        saveAged(0);
        // Clearing the loaded playlist lets the null check below show that the cancelled load set
        // nothing.
        Audio452098_PlaylistManager.setLoadedPlaylist(null);
        // Both intents are queued before the worker runs, so CANCEL arrives while LOAD is still
        // waiting.
        start(load(DAY), action("CANCEL"));
        assertEquals("CANCELLED_LOADING", last("ERROR"));
        assertNull(Audio452098_PlaylistManager.getLoadedPlaylist());
    }
}
