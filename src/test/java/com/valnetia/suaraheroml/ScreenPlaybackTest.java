package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback, its modes and the list actions of each screen, as the user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenHost.screens();
    }

    private final Class<? extends Activity> type;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView list;

    public ScreenPlaybackTest(String name) {
        type = ScreenHost.type(name);
    }

    @Before
    public void launch() {
        host = new ScreenHost();
        open(host.launch(type));
    }

    private void open(ActivityController<? extends Activity> started) {
        controller = started;
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Closes the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Scrolls the row into view and taps it. */
    private void tapRow(int row) {
        list.scrollToPosition(row);
        host.run();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The options menu in the action bar. */
    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void menu(int id) {
        options().performIdentifierAction(id, 0);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int index() {
        return host.audio.get().getPlaylist().getCurrentIndex();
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
        assertEquals(2, seekBar.getProgress() / 1000);
        assertTrue(shown(R.id.pause));
        // The playback notification names the track.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Tone C sharp", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        int position = player.getCurrentPosition();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= position);

        click(R.id.next);
        assertEquals(2, index());
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, index());
        host.play(500);

        // The user touches the seek bar three quarters along.
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        host.run();
        assertEquals(3750, player.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(player.isStopped());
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
        host.play(ScreenHost.TRACK_MS + 500);
        assertEquals(0, index());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        tapRow(3);
        host.play(ScreenHost.TRACK_MS + 500);
        assertEquals(0, index());
        assertTrue(player.isPlaying());

        // Shuffle draws an order that starts at the current track; drawn again until it differs.
        List<Integer> order = null;
        for (int i = 0; (i < 50) && ((order == null) || order.equals(Arrays.asList(0, 1, 2, 3))); i++) {
            menu(R.id.shuffle_mode_on);
            order = ReflectionHelpers.getField(player.getPlaylist(), "order");
        }
        for (int k = 1; k < 4; k++) {
            click(R.id.next);
            assertEquals(order.get(k), Integer.valueOf(index()));
        }

        // The screen restarts and reads the choices back from the player preferences.
        close();
        open(host.launch(type));
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void refreshReExpandsTheListWithASpinner() {
        Playlist before = host.audio.get().getPlaylist();
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(MenuItemCompat.getActionView(options().findItem(R.id.refresh)) instanceof ProgressBar);
        host.run();
        assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
        assertNotSame(before, host.audio.get().getPlaylist());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        tapRow(3);
        list.scrollToPosition(0);
        host.run();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void errorsReachTheUser() throws Exception {
        close();
        // A new screen whose playlist manager has not answered yet.
        open(Robolectric.buildActivity(type).setup());
        for (int id : new int[] {R.id.next, R.id.prev}) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }

        // A track the player cannot open: its error message takes the title.
        host.run();
        AudioItem remote = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3);
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("refused"));
        tapRow(3);
        assertTrue(host.audio.get().isStopped());
        assertTrue(text(R.id.track_title).contains("refused"));
        assertTrue(shown(R.id.play));
    }
}
