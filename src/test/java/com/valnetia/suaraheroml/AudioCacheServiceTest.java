/*
 * Robolectric tests that drive AudioCacheService and FileDownloader against a local HttpServer on
 * a free loopback port. Most paths return the fixed AUDIO body; /missing.mp3 returns 404,
 * /page.mp3 is sent as HTML, and /slow.mp3 pauses mid-body so a cancel can arrive during a
 * download. Every watched local broadcast is recorded in order and compared by its shortened
 * action. Services started by intent are run by hand: runStarted takes the next started intent,
 * creates the service and idles its worker looper and then the main looper, so queued work and
 * broadcasts are done before the asserts.
 */
package com.valnetia.suaraheroml;

import static com.valnetia.suaraheroml.CacheItem.CacheState.CANCELLED;
import static com.valnetia.suaraheroml.CacheItem.CacheState.DOWNLOADED;
import static com.valnetia.suaraheroml.CacheItem.CacheState.ERROR;
import static com.valnetia.suaraheroml.CacheItem.CacheState.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extra keys, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.valnetia.suaraheroml.extra.";
    /**
     * Prefix of FileDownloader's broadcast actions; actions() reduces them to
     * "FileDownloader.broadcast.X".
     */
    private static final String FD = "com.valnetia.suaraheroml.FileDownloader.broadcast.";
    /**
     * Twenty bytes, served for every ordinary path and compared byte for byte with the cached
     * file.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Released once the first MiB of /slow.mp3 has been flushed, so the test knows a download is
     * under way before it cancels.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler until the test has stopped the downloader; tearDown releases it
     * too, so a failed test does not leave the handler waiting its full 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Mounted storage is needed for the cache to write its files; one test later unmounts it
        // on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                if (path.equals("/slow.mp3")) {
                    // 1 MiB (less than the first progress step), a pause until the test has
                    // cancelled and stopped the downloader, then 7 MiB more
                    exchange.sendResponseHeaders(200, 8 << 20);
                    body.write(new byte[1 << 20]);
                    body.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    body.write(new byte[7 << 20]);
                } else {
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    body.write(AUDIO);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        // Covers the cache's and the downloader's actions; the category is added because an intent
        // sent with CATEGORY_DEFAULT only matches filters that list it.
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_DELETED);
        filter.addAction(FD + "PROGRESS");
        filter.addAction(FD + "ERROR");
        filter.addAction(FD + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        // Clears the LocalBroadcastManager singleton by reflection, so the next test's Application
        // gets a fresh instance and old receivers do not keep collecting.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the class name and ".broadcast" onward, e.g.
            // "com.valnetia.suaraheroml.FileDownloader.broadcast.PROGRESS" becomes
            // "FileDownloader.broadcast.PROGRESS".
            actions.add(intent.getAction().replaceAll(".*\\.(\\w+\\.broadcast)", "$1"));
        }
        return actions;
    }

    /** Starts the next service that was started by intent and runs its queued work. */
    private <S extends Service> ServiceController<S> runStarted(Class<S> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails at once if some other service was started than the one expected next.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<S> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Idles the service's private worker looper, reached by reflection, so the started command
        // is handled before this returns.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        // The main looper is idled after the worker, so broadcasts and callbacks posted from the
        // worker are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ServiceController<AudioCacheService> download(String uri) {
        // Starts the cache with a download request and then runs the FileDownloader that the
        // request is expected to start.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri))
                .create().startCommand(0, 1);
        runStarted(FileDownloader.class);
        return cache;
    }

    @Test
    public void downloadIsCachedAndItsIndexSurvivesSaveAndReload() throws IOException {
        String uri = url("/a.mp3");
        ServiceController<AudioCacheService> cache = download(uri);

        String path = cache.get().getFilePath(uri);
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED"), actions());
        // A single PROGRESS broadcast carries the whole 20-byte body, because the body is smaller
        // than one progress step.
        assertEquals(AUDIO.length, broadcasts.get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));

        // Uses start id 2 because the same cache instance already handled start id 1.
        cache.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "t.dat"))
                .startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        cache.destroy();
        // Clears the map kept under t.dat, so the reload must start AudioCacheLoader and read the
        // saved file.
        AudioCacheService.putCacheMap("t.dat", null);

        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.switchTo("t.dat");
        runStarted(AudioCacheLoader.class);
        CacheItem item = reloaded.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.state);
        // getFilePath should give the same path for the stored file name as for the original uri.
        assertEquals(path, reloaded.getFilePath(item.fileName));
    }

    @Test
    public void deleteRemovesTheFileAndCancelStopsADownload() throws Exception {
        String uri = url("/a.mp3");
        ServiceController<AudioCacheService> cache = download(uri);
        File file = new File(cache.get().getFilePath(uri));
        // Runs AsyncTask work inline, so the delete is finished once the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", uri))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.get().getItem(uri).downloaded);
        assertEquals(READY, cache.get().getItem(uri).state);
        assertEquals("AudioCache.broadcast.DELETED", actions().get(actions().size() - 1));

        String slow = url("/slow.mp3");
        cache.get().download(slow);
        // The downloader is built by hand instead of with runStarted, because idling its worker
        // would block on the paused /slow.mp3 body; the worker thread runs the download on its
        // own.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        cache.get().cancelDownload(slow);
        // The cancel intent goes to the running downloader, which is expected to stop itself.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releases the paused response after the downloader is destroyed, so the blocked transfer
        // can end and the worker thread can finish; join waits up to 10 seconds.
        slowRelease.countDown();
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, cache.get().getItem(slow).state);
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.get().getFilePath(slow)).exists());
        assertFalse(new File(cache.get().getFilePath(slow) + ".part").exists());
    }

    @Test
    public void aRequestThatDownloadsNothingEndsTheDownloadNotification() {
        String uri = url("/a.mp3");
        ServiceController<AudioCacheService> cache = download(uri);
        // Asking again for a uri that is already cached downloads nothing, and the foreground
        // notification is still expected to end.
        cache.get().download(uri);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the request is refused with false and the notification must
        // still end.
        assertFalse(cache.get().download(url("/b.mp3")));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    /** A cancel of another download, then one of all without extras, with no download running. */
    @Test
    public void aCancelWithNothingToCancelIsNoError() {
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        String cancel = "com.valnetia.suaraheroml.FileDownloader.action.CANCEL";
        downloader.withIntent(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url("/a.mp3"))).startCommand(0, 1);
        downloader.withIntent(new Intent(cancel)).startCommand(0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // With no download running, the two cancel requests give exactly one CANCELLED broadcast
        // and no ERROR.
        assertEquals(List.of("FileDownloader.broadcast.CANCELLED"), actions());
    }

    @Test
    public void failedDownloadsAreReportedAsErrors() throws IOException {
        int closedPort;
        // Binds a free port and closes it again, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Three kinds of failure: a refused connection, a 404, and an HTML content type; each must
        // end in the ERROR state and leave no file behind.
        for (String uri : new String[] {"http://127.0.0.1:" + closedPort + "/a.mp3",
                url("/missing.mp3"), url("/page.mp3")}) {
            cache.download(uri);
            runStarted(FileDownloader.class);
            assertEquals(uri, ERROR, cache.getItem(uri).state);
            assertFalse(uri, new File(cache.getFilePath(uri)).exists());
        }

        // A request to FileDownloader with no action is expected to fail with the
        // invalid-parameters message, which is the fourth ERROR broadcast, at index 3.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        runStarted(FileDownloader.class);
        assertEquals(List.of("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
