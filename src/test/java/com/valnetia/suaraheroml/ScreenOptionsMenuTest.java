/*
 * Drives each original screen's options menu through ScreenDriver: stop, the repeat modes, shuffle
 * and going to the current track. Every test launches the screen, plays rows and picks menu items,
 * then checks AudioService's state, the screen's views and the foreground notification. Playback
 * time passes only through host.play, so a track's end under a repeat mode is reached by playing
 * past TRACK_MS. The repeat and shuffle test closes and relaunches the screen on the same host, so
 * the checked choices have to come back from preferences.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The options menu's stop, repeat, shuffle and go to current track on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenOptionsMenuTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Only SCREENS, the screens that shipped with their activity.
        return ScreenHost.screens();
    }

    public ScreenOptionsMenuTest(String name) {
        super(name);
    }

    @Before
    public void start() {
        launch();
    }

    @Test
    public void stopEndsPlaybackAndItsNotification() {
        AudioService player = host.audio.get();
        tapRow(1);
        // Two of the track's five seconds play, so it is still running when stop comes.
        host.play(2000);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // After stop the title is blank, the time is back at "0:00", play is offered, and there is
        // no foreground notification.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertNull(shadowOf(player).getLastForegroundNotification());
    }

    @Test
    public void repeatAndShuffleSteerPlaybackAndSurviveARestart() {
        AudioService player = host.audio.get();
        menu(R.id.repeat_mode_single);
        tapRow(0);
        // The track ends at 5000 ms; under single repeat it starts over on index 0, so at 5500 ms
        // the position is under 1000 ms.
        host.play(ScreenHost.TRACK_MS + 500);
        assertEquals(0, index());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        // Row 3 is the last row, so under repeat-all its end wraps playback back to index 0.
        tapRow(3);
        host.play(ScreenHost.TRACK_MS + 500);
        assertEquals(0, index());
        assertTrue(player.isPlaying());

        // Shuffle draws an order that starts at the current track; drawn again until it differs.
        List<Integer> order = null;
        // Draws at most 50 times, taking the player's private "order" field by reflection after
        // each draw; if every draw comes out as 0, 1, 2, 3, the steps below still check against
        // that last order.
        for (int i = 0; (i < 50) && ((order == null) || order.equals(Arrays.asList(0, 1, 2, 3))); i++) {
            menu(R.id.shuffle_mode_on);
            order = ReflectionHelpers.getField(player.getPlaylist(), "order");
        }
        // Entry 0 of the order is the current track, so three next taps have to visit entries 1, 2
        // and 3 in turn.
        for (int k = 1; k < 4; k++) {
            click(R.id.next);
            assertEquals(order.get(k), Integer.valueOf(index()));
        }

        // The screen restarts and reads the choices back from the player preferences.
        close();
        // The relaunch keeps the same host, and so the same AudioService, while the menu's checked
        // items are rebuilt by the new screen.
        launch();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        menu(R.id.goto_current_track);
        // With nothing played yet, the menu item shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        tapRow(3);
        list.scrollToPosition(0);
        host.run();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        // After the menu action, row 3 is the last fully visible row.
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
    }

}
