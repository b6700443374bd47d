package com.valnetia.suaraheroml;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Share, set as a sound and track info from the row menu, and share from the options menu, on a
 * saved list of an asset, a remote file and a live stream whose server runs on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackActionsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenHost.screens();
    }

    private final String name;
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    private String remote;
    private MediaStandIn media;
    private Activity screen;

    public ScreenTrackActionsTest(String name) {
        this.name = name;
    }

    @Before
    public void saveTheListAndStartItsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        remote = base + "/tone1.wav";
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(host.app);
        list.folder = ScreenHost.folder(name);
        list.expand(new String[] {"tone1.wav", remote, base + "/stream"},
                new String[] {"Tone A", "Tone A (remote)", "Live radio"},
                new String[] {"440 Hz", "on the test server", "a live stream"},
                new String[] {"asset", "remote", "live"});
        new Playlist.PlaylistLoader(list.build()).save(host.app, name + "_playlist.json");
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The track info tasks run at once; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopTheServer() {
        server.stop(0);
        DataSource.reset();
    }

    private void launch() {
        screen = host.launch(ScreenHost.type(name)).get();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of its menu with that title, as the user does. */
    private void pick(int position, int title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a section of the track info dialog, null while the section is hidden. */
    private static String shown(int id) {
        TextView view = (TextView) getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** The default sound is the MediaStore row of the track's copy in the public folder. */
    private void assertSet(int type, String folder) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("no default sound", uri);
        assertEquals(Environment.getExternalStoragePublicDirectory(folder) + "/tone1.wav",
                media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
    }

    @Test
    public void shareSendsTheListeningTextWithTheUriOfARemoteTrack() {
        launch();
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sharedText());
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A (remote) " + remote, sharedText());
        // The options menu shares the track that plays.
        row(1).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A (remote) " + remote, sharedText());
    }

    @Test
    public void aGrantedTrackIsSetAsRingtoneAtOnce() {
        shadowOf(host.app).grantPermissions(STORAGE);
        launch();
        pick(0, R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    /** Settings.System.canWrite reads the app op that the write-settings screen switches. */
    private void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void anAlarmSoundWaitsForTheSettingsAndStorageGrants() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        // The user allows it there; the settings screen returns RESULT_CANCELED all the same.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Any asset descriptor is read as tone1.wav, whose tags are these.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone1.wav", METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata("tone1.wav", METADATA_KEY_YEAR, "2001");
        launch();
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Tuner", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2001", shown(R.id.year_text));
        assertEquals("440 Hz", shown(R.id.description_text));
    }

    /** A new screen: Robolectric prepares a managed dialog only when it creates it. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Tones");
        launch();
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone A (remote)", shown(R.id.title_text));
        assertEquals("Tones", shown(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        launch();
        pick(2, R.string.audio_context_menu_track_info);
        String n = System.getProperty("line.separator");
        assertEquals("Live radio" + n + n + "Band - Song", shown(R.id.title_text));
        assertEquals("The stream is on the air." + n + "Listeners: 12 (9 unique)" + n
                + "Peak listeners: 40" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s",
                shown(R.id.shoutcast_text));
    }

    /** A stream whose server has no status page shows its title, and the page is not asked for again. */
    @Test
    public void aLiveStreamWithoutAStatusPageShowsItsTitleOnly() {
        AtomicInteger asked = new AtomicInteger();
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        launch();
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals(1, asked.get());
    }

    @Test
    public void eachActionReportsWhatStopsIt() {
        shadowOf(host.app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant that comes before the list is loaded, then one with no track pending (as to a
        // screen recreated while the request was shown).
        screen = Robolectric.buildActivity(ScreenHost.type(name)).setup().get();
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, granted);
        assertEquals("The playlist is not loaded.", getTextOfLatestToast());
        host.run();
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, granted);
        assertEquals("Could not get the selected track.", getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", getTextOfLatestToast());

        // The progress dialog of a lookup with nothing pending (as restored after the lookup ended).
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info.", getTextOfLatestToast());
    }
}
