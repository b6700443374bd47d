/*
 * Checks playback and the track list on every screen, including the written ones, driving them
 * through ScreenDriver as a user would. The tests tap rows, press the play, pause, next and
 * previous buttons, touch the seek bar and use refresh, then compare AudioService's state with the
 * screen's texts, the visible buttons and the notification. The timed values follow from
 * ScreenHost.TRACK_MS: a 5000 ms track played for 2000 ms shows "0:02" of "0:05". The last test
 * also builds a screen that has no playlist yet and makes a track fail to open, to see both errors
 * reach the user.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback and the list of each screen, as the user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Every screen, the written ones included.
        return ScreenHost.allScreens();
    }

    public ScreenPlaybackTest(String name) {
        super(name);
    }

    @Before
    public void start() {
        launch();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() {
        AudioService player = host.audio.get();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        tapRow(1);
        host.play(2000);
        assertTrue(player.isPlaying());
        assertEquals("Tone C sharp", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        // Seek bar progress is in milliseconds: 2000 / 1000 = 2.
        assertEquals(2, seekBar.getProgress() / 1000);
        assertTrue(shown(R.id.pause));
        // The playback notification names the track.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Tone C sharp", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        // Resuming continues from the paused position rather than from the start.
        int position = player.getCurrentPosition();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= position);

        click(R.id.next);
        // next moves from row 1 to row 2 ("Tone E"), and prev returns to row 1.
        assertEquals(2, index());
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, index());
        host.play(500);

        // The user touches the seek bar three quarters along.
        long now = SystemClock.uptimeMillis();
        // The touch lands three quarters of the way across the track area inside the padding; on a
        // 5000 ms track, 0.75 × 5000 = 3750 ms, which shows as "0:03".
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight());
        // A down and an up at the same point make a single tap; y = 10 falls within the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // The run delivers the seek to the player.
        host.run();
        assertEquals(3750, player.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void refreshReExpandsTheListWithASpinner() {
        Playlist before = host.audio.get().getPlaylist();
        // The refresh is performed without running the host, so the spinner is still there while
        // the expansion is pending.
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(MenuItemCompat.getActionView(options().findItem(R.id.refresh)) instanceof ProgressBar);
        host.run();
        assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        // The run completes the expansion: the spinner is gone, the player holds a new playlist
        // object, and the list shows 4 rows.
        assertNotSame(before, host.audio.get().getPlaylist());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void errorsReachTheUser() throws Exception {
        // The launched screen is closed first; the new one is set up without the launcher intent
        // and without running the host, so its manager's reply has not been delivered yet.
        close();
        // A new screen whose playlist manager has not answered yet.
        open(Robolectric.buildActivity(type).setup());
        for (int id : new int[] {R.id.next, R.id.prev}) {
            // Resetting before each click makes each assertion see only that button's toast.
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }

        // A track the player cannot open: its error message takes the title.
        host.run();
        AudioItem remote = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3);
        // addException makes the player's shadow throw an IOException with the message "refused"
        // when it is handed row 3's uri.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("refused"));
        tapRow(3);
        // The failed open leaves the player stopped, puts the error message in the title and
        // offers play again.
        assertTrue(host.audio.get().isStopped());
        assertTrue(text(R.id.track_title).contains("refused"));
        assertTrue(shown(R.id.play));
    }
}
