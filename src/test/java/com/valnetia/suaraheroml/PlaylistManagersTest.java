/*
 * Runs each screen's PlaylistManager, on every screen including the written ones, with the EXPAND
 * and CANCEL intents that the screen itself would send. Before each EXPAND the manager's static
 * playlist is seeded by reflection with an empty list of the screen's folder, and then
 * PlaylistManagerTest.start hands the intents over. One test checks that a PLAY queued at the
 * player before any list exists is served by the expanded list. The other listens on the local
 * broadcast manager for both outcomes of an expansion and checks that a CANCEL sent after EXPAND
 * yields exactly one broadcast.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The expansion of every screen's PlaylistManager, as its screen asks for it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // allScreens lists SCREENS and then WRITTEN_SCREENS, one single-element array per screen,
        // which the runner passes to the one-argument constructor.
        return ScreenHost.allScreens();
    }

    private final String screen;
    private final String prefix;
    /**
     * Each test instance gets a fresh host, which clears the shared LocalBroadcastManager and
     * binds new player and cache services.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Filled by the receiver registered in the cancel test; it stays empty in the play test.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        // For "Audio452090" this gives "com.valnetia.suaraheroml.Audio452090.PlaylistManager.",
        // and actions and broadcasts both append to it.
        prefix = "com.valnetia.suaraheroml." + screen + ".PlaylistManager.";
    }

    private Intent action(String action) {
        // action("EXPAND") on Audio452090 is "...Audio452090.PlaylistManager.action.EXPAND",
        // addressed to the class com.valnetia.suaraheroml.Audio452090_PlaylistManager.
        return new Intent(prefix + "action." + action).setClassName(host.app,
                "com.valnetia.suaraheroml." + screen + "_PlaylistManager");
    }

    private Class<?> manager() {
        // The class is loaded from the same component name that action() builds, so the intents
        // and the reflective calls always target one class.
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), action("EXPAND").getComponent().getClassName());
    }

    /** The manager's static get/setCurrentPlaylist (get/setLoadedPlaylist in 097 and 098). */
    private String accessor(String verb) {
        // accessor("set") gives "setLoadedPlaylist" for Audio452097 and Audio452098 and
        // "setCurrentPlaylist" for every other screen.
        return verb + ((screen.equals("Audio452097") || screen.equals("Audio452098")) ? "Loaded" : "Current") + "Playlist";
    }

    /** The screen's EXPAND of the empty list of its folder, which it hands to the manager first. */
    private Intent expand() {
        // The expander is never given tracks, so build() yields an empty list that carries only
        // the folder.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(host.app);
        shell.folder = ScreenHost.folder(screen);
        // This seeds the static list before EXPAND goes out, in the same order the screen follows;
        // the cancel test later reads this same static to see that nothing replaced it.
        ReflectionHelpers.callStaticMethod(manager(), accessor("set"), ClassParameter.from(Playlist.class, shell.build()));
        Intent intent = action("EXPAND");
        // For each array name the key is EXTRA plus the name plus "_RES_ID". "TRACK_TYPES" loses
        // its prefix, so its value is the id of the array "<screen>_track_types"; getIdentifier
        // returns 0 when no such array exists.
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(PlaylistManagerTest.EXTRA + array + "_RES_ID", host.app.getResources().getIdentifier(
                    screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", host.app.getPackageName()));
        }
        // The file name matches the one ScreenDriver.saveServedList writes,
        // "<screen>_playlist.json".
        return intent.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** A PLAY for a list that the player lacks (download and play) waits for it, here its expansion. */
    @Test
    public void aPlayThatAwaitsTheListPlaysTheExpandedList() {
        AudioService player = host.audio.get();
        // A PLAY for track 2 of the screen's folder reaches the player while it has no such list,
        // so the player has to wait for it.
        host.audio.withIntent(new Intent(player.getPlayAction()).putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", 2)
                .putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", ScreenHost.folder(screen))).startCommand(0, 1);
        // Once the expansion is delivered, the waiting PLAY resolves against the new list: track 2
        // is "Tone E" in a list of 4 tracks.
        PlaylistManagerTest.start(expand());
        assertTrue(player.isPlaying());
        assertEquals("Tone E", player.getNowPlayingText());
        assertEquals(4, player.getPlaylist().size());
    }

    @Test
    public void aCancelBeforeTheExpansionIsItsOnlyOutcome() {
        // The filter takes both the ERROR and the PLAYLIST_EXPANDED broadcasts, so any second
        // outcome would raise the count above one.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // EXPAND and CANCEL are handed over together, in that order.
        PlaylistManagerTest.start(expand(), action("CANCEL"));
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
        assertEquals(0, ((Playlist) ReflectionHelpers.callStaticMethod(manager(), accessor("get"))).size());
    }
}
