package com.valnetia.suaraheroml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The offline cache of each screen, reached from the remote track's row menu (row 3), with the
 * track served on 127.0.0.1:8080 as the screen's list names it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * Position of the remote track in each screen's list; row 0 is an asset track.
     */
    private static final int REMOTE = 3;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Only SCREENS; the written screens are not tested here.
        return ScreenHost.screens();
    }

    private final String name;
    private final String uri;
    private final byte[] tone;
    /**
     * Counted down by the server thread once the first part of the body is sent, which tells the
     * cancel test that the download has begun.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile; while it is
     * null the handler sends the whole body without pausing.
     */
    private volatile CountDownLatch hold;
    private HttpServer server;
    private ScreenHost host;
    private Activity screen;

    public ScreenCacheTest(String name) throws IOException {
        this.name = name;
        uri = "http://127.0.0.1:8080/" + ScreenHost.folder(name) + "/tone1.wav";
        // The expected bytes are read from the same asset file in the source tree, so a downloaded
        // file can be compared to them byte for byte.
        tone = Files.readAllBytes(new File("src/main/assets/" + ScreenHost.folder(name) + "/tone1.wav").toPath());
    }

    @Before
    public void setUp() throws IOException, InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the thread that starts them, so their work is done by the time
        // host.run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Up to 101 attempts 200 ms apart, about 20 seconds in all, before the last BindException
        // is rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) { // another run on this machine still serves the port
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            try (OutputStream body = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The header declares the full length, so the client keeps reading while the
                // handler is held between the two writes.
                exchange.sendResponseHeaders(200, tone.length);
                body.write(tone, 0, 1000);
                body.flush();
                requested.countDown();
                if (hold != null) {
                    // The wait is capped at 10 seconds, so the server thread is not blocked for
                    // good if a test fails before releasing it.
                    hold.await(10, TimeUnit.SECONDS); // until the test has cancelled
                }
                body.write(tone, 1000, tone.length - 1000);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        host = new ScreenHost();
        // launch also runs the host, so the list has been loaded and the rows are bound when tests
        // start.
        screen = host.launch(ScreenHost.type(name)).get();
    }

    @After
    public void tearDown() {
        // Releases a handler that may still be held, so its thread can finish before the server
        // stops.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
        // Puts a null cache map under the screen's cache file name, so that the next test on this
        // screen does not start from this test's downloads.
        AudioCacheService.putCacheMap(name + "_cache.dat", null);
    }

    /** Long-presses a row and returns its menu dialog. */
    private AlertDialog rowMenu(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Idling the main looper lets the scroll lay out the row; without it the view holder may
        // still be missing.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press shows the row menu as an AlertDialog, which is the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry of the menu's list is a MenuItem, and its title is what choose() searches
            // for.
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** Chooses an entry of the remote track's row menu. */
    private void choose(int title) {
        AlertDialog menu = rowMenu(REMOTE);
        // The entry is picked by its title, so the order of the menu entries does not matter.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(screen.getString(title)));
    }

    private void tapRemote() {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(REMOTE)
                .itemView.performClick();
        // The run delivers the play request that the tap sends to AudioService.
        host.run();
    }

    private DataSource playing() {
        // Reads AudioService's private MediaPlayer by reflection; its shadow records the data
        // source that was set last, either a file path or the remote uri.
        MediaPlayer player = ReflectionHelpers.getField(host.audio.get(), "player");
        return shadowOf(player).getDataSource();
    }

    private void assertPlaysFromTheCache(String path) {
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals(DataSource.toDataSource(path), playing());
        assertFalse(host.audio.get().isStreaming());
    }

    @Test
    public void downloadThenTheRowPlaysFromTheCacheUntilTheDownloadIsDeleted() throws IOException {
        // The asset row's menu offers neither download nor delete; dismissing it makes the remote
        // row's menu the latest dialog afterwards.
        List<String> assetMenu = titles(rowMenu(0));
        assertFalse(assetMenu.contains(screen.getString(R.string.audio_context_menu_download)));
        assertFalse(assetMenu.contains(screen.getString(R.string.audio_context_menu_delete_download)));
        ShadowDialog.getLatestDialog().dismiss();

        choose(R.string.audio_context_menu_download);
        // The run waits for the downloader worker to finish, so the file is complete by the next
        // line.
        host.run();
        AudioCacheService cache = host.cache.get();
        String path = cache.getFilePath(uri);
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getItem(uri).downloaded);

        tapRemote();
        assertPlaysFromTheCache(path);

        // After the delete the file is gone, the item is no longer marked downloaded, and a tap
        // goes back to streaming the remote uri.
        choose(R.string.audio_context_menu_delete_download);
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).downloaded);
        tapRemote();
        assertEquals(DataSource.toDataSource(uri), playing());
        assertTrue(host.audio.get().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        choose(R.string.audio_context_menu_download_and_play);
        host.run();
        String path = host.cache.get().getFilePath(uri);
        assertTrue(host.cache.get().getItem(uri).downloaded);
        assertPlaysFromTheCache(path);
        // Download and play also makes the remote row the player's current track.
        assertEquals(REMOTE, host.audio.get().getPlaylist().getCurrentIndex());
        // Asked again once the file is there, it plays the file at once.
        host.audio.withIntent(new Intent(host.audio.get().getStopAction())).startCommand(0, 0);
        choose(R.string.audio_context_menu_download_and_play);
        host.run();
        assertPlaysFromTheCache(path);
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        // Hold is set before the pick, so the server pauses after sending 1000 bytes.
        hold = new CountDownLatch(1);
        choose(R.string.audio_context_menu_download);
        // deliver does not idle the worker loopers, so the test does not wait on a download that
        // the server is holding.
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The cancel is chosen while the download is still blocked mid-body.
        choose(R.string.audio_context_menu_cancel_download);
        host.deliver();
        // The cancel sets the item's state to CANCELLED before the download itself has ended.
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.get().getItem(uri).state);
        // Releasing the server and running the host let the cancelled download end.
        hold.countDown();
        host.run();
        String path = host.cache.get().getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(host.cache.get().getItem(uri).downloaded);
    }
}
