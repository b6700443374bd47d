/*
 * Runs MetadataFetchTask against a local HTTP server whose /7.html body each case sets, then
 * checks what the listener received. The server serves only /7.html while the task is given a URL
 * ending in /stream, so the task must fetch /7.html from the stream's host and port. fetch waits
 * on the task's future and then idles the main looper, so the listener calls are recorded before
 * any assertion.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String page;
    private final List<String> errors = new ArrayList<>();
    private final List<StreamStatus> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the current page with its exact byte length as the content length.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(StreamStatus info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        });
        // get() blocks until the background work finishes; the listener results are recorded only
        // once idle() runs the main looper.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void parsesTheStatusPageOfTheStreamsServer() throws Exception {
        // The body holds six comma-separated numbers and then the song title, which may itself
        // contain commas, so the title keeps everything after the sixth comma.
        page = "<html><body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>";
        fetch(streamUrl());
        assertEquals(List.of(), errors);
        StreamStatus info = results.get(0);
        assertEquals("Band, The - Song, Part 2", info.getSongTitle());
        assertEquals(List.of(12, 1, 40, 100, 9, 128), List.of(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
    }

    @Test
    public void failuresReportTheStreamUrlWithACodeAndStillDeliverAResult() throws Exception {
        // A page without the number list reports code -3, and once the server is stopped the
        // failed connection reports -1; each failure still delivers the shared
        // StreamStatus.empty() instance.
        page = "<html><body>Welcome</body></html>";
        String url = streamUrl();
        fetch(url);
        server.stop(0);
        fetch(url);
        assertEquals(List.of(url + " -3", url + " -1"), errors);
        assertEquals(2, results.size());
        assertSame(StreamStatus.empty(), results.get(0));
        assertSame(StreamStatus.empty(), results.get(1));
    }
}
