/*
 * Runs SetRingtoneService directly on one intent at a time and records what it broadcasts. setUp
 * installs MediaStandIn at the media authority and registers a local receiver for the RINGTONE_SET
 * and ERROR actions, which turns each broadcast into a string in results. set builds the extras,
 * creates the service, calls onHandleIntent on the test thread, then idles the main looper so the
 * broadcast arrives before results is read. Success tests compare the copy with the asset bytes
 * and the default sound URI with the one inserted row; the error test checks that nothing was
 * inserted or set.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both the extra names and the broadcast actions begin with this prefix.
     */
    private static final String PREFIX = "com.valnetia.suaraheroml.SetRingtoneService.";
    /**
     * Carries the reason on ERROR broadcasts; RINGTONE_SET broadcasts come without it, which is
     * why their results are the bare action.
     */
    private static final String ERROR_MESSAGE = "com.valnetia.suaraheroml.extra.ERROR_MESSAGE";
    /**
     * Asset folder for ASSET items; tone() reads the expected bytes from the same path.
     */
    private static final String FOLDER = "Audio452090/playlist_878680_495624_452090";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in the order received.
     */
    private final List<String> results = new ArrayList<>();
    private MediaStandIn media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // Registered as the activities register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Added so a broadcast carrying CATEGORY_DEFAULT still matches, as a filter matches only
        // if it holds every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(ERROR_MESSAGE);
                // Strips the prefix: PREFIX + "ERROR" with message "Invalid parameters" becomes
                // "ERROR Invalid parameters", and a RINGTONE_SET with no message stays
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(PREFIX.length())
                        + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    private void set(String uri, AudioItem.TrackType type, String folder, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone A", "", type))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // onHandleIntent is called directly rather than through startService, so the work runs
        // synchronously on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so results stays empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] tone() throws Exception {
        try (InputStream in = app.getAssets().open(FOLDER + "/tone1.wav")) {
            return in.readAllBytes();
        }
    }

    /** Checks the copy in the public folder, its one MediaStore row and the default sound. */
    private void assertSet(String directory, String column, int ringtoneType) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "tone1.wav");
        assertArrayEquals(tone(), Files.readAllBytes(file.toPath()));
        // Exactly one row: a file set more than once must not add a second.
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean(column));
        assertEquals(false, row.getAsBoolean("is_music"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        assertEquals("media", uri.getAuthority());
        // Id 1 ties the default sound to the first and only row.
        assertEquals(1, ContentUris.parseId(uri));
    }

    @Test
    public void anAssetSetTwiceAsAlarmIsCopiedAddedOnceAndMadeTheDefault() throws Exception {
        set("tone1.wav", AudioItem.TrackType.ASSET, FOLDER, RingtoneManager.TYPE_ALARM);
        set("tone1.wav", AudioItem.TrackType.ASSET, FOLDER, RingtoneManager.TYPE_ALARM);
        // Checked after both calls: one file, one row, and a RINGTONE_SET broadcast for each call.
        assertSet(Environment.DIRECTORY_ALARMS, "is_alarm", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void aRemoteTrackIsDownloadedAsNotificationSound() throws Exception {
        byte[] tone = tone();
        // Port 0 lets the system pick a free port, read back from getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The exact length is sent, so the copy must match the asset bytes.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        try {
            set("http://127.0.0.1:" + server.getAddress().getPort() + "/tone1.wav",
                    AudioItem.TrackType.REMOTE, null, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // In finally so the server stops even if set throws; 0 means no wait for open
            // exchanges.
            server.stop(0);
        }
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "is_notification",
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void aLiveStreamABadTypeOrAMissingAssetGivesError() {
        set("http://127.0.0.1:9/live", AudioItem.TrackType.LIVE, null,
                RingtoneManager.TYPE_RINGTONE);
        set("tone1.wav", AudioItem.TrackType.ASSET, FOLDER, 3);
        set("missing.wav", AudioItem.TrackType.ASSET, FOLDER, RingtoneManager.TYPE_ALARM);
        // In call order: the live stream is refused by name, and ringtone type 3 gives Invalid
        // parameters.
        assertEquals(List.of("ERROR A live stream cannot be set as the ringtone.",
                "ERROR Invalid parameters"), results.subList(0, 2));
        // Checked by prefix only, as the text goes on with the exception's own message.
        assertTrue(results.get(2).startsWith(
                "ERROR Unable to set the alarm sound (java.io.FileNotFoundException"));
        // None of the three calls left a row or an alarm default.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
