/*
 * Checks the track info dialog of every screen for the asset, remote file and live stream rows of
 * the served list. Tags come from ShadowMediaMetadataRetriever, keyed by the data source a
 * retriever is given: the asset is read through a file descriptor, which a transform names
 * tone1.wav, while the remote file is keyed by its URL. AsyncTask work runs inline from setUp, and
 * DataSource is reset after each test so the descriptor transform does not carry over. The live
 * stream tests read the status page answered by the server field, which one test replaces to
 * answer 404.
 */
package com.valnetia.suaraheroml;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the row menu of each screen, on a saved list of an asset, a remote file and a
 * live stream whose server runs on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest extends ScreenDriver {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Runs on every screen from allScreens, not the ScreenHost.screens() list the actions test
        // takes.
        return ScreenHost.allScreens();
    }

    /**
     * URL of the remote track; its tags must be registered under this exact string.
     */
    private String remote;

    public ScreenTrackInfoTest(String name) {
        super(name);
    }

    @Before
    public void saveTheList() throws Exception {
        remote = saveServedList();
        // The track info tasks run at once; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetTheSources() {
        DataSource.reset();
    }

    /** The text of a section of the track info dialog, null while the section is hidden. */
    private static String section(int id) {
        // Reads the newest dialog, so it must be called while the info dialog is the latest one
        // shown.
        TextView view = (TextView) getLatestDialog().findViewById(id);
        // Hidden sections give null, e.g. the album of the asset, which has no album tag.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Any asset descriptor is read as tone1.wav, whose tags are these.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone1.wav", METADATA_KEY_ARTIST, "Tuner");
        // Only artist and year are tagged, so the album section stays hidden.
        ShadowMediaMetadataRetriever.addMetadata("tone1.wav", METADATA_KEY_YEAR, "2001");
        launch();
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", section(R.id.title_text));
        assertEquals("Tuner", section(R.id.artist_text));
        assertNull(section(R.id.album_text));
        assertEquals("2001", section(R.id.year_text));
        // No tag carries this text, so the description comes from the list itself.
        assertEquals("440 Hz", section(R.id.description_text));
    }

    /** Turned while an asset's lookup runs, the screen asks again before its list is loaded. */
    @Test
    public void aLookupGoesOnWhenTheScreenIsTurned() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone1.wav", METADATA_KEY_ARTIST, "Tuner");
        launch();
        List<Runnable> lookups = new ArrayList<>();
        // From here tasks are queued instead of run, so the lookup started before the turn is held
        // back.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        pick(0, R.string.audio_context_menu_track_info);
        open(controller.recreate());
        // Android restores the progress dialog, as Robolectric does not.
        int asked = lookups.size();
        screen.showDialog(3);
        host.run();
        // Runs only the recreated screen's lookup; the one queued before the turn stays unrun.
        lookups.get(asked).run();
        host.run();
        assertEquals("Tone A", section(R.id.title_text));
        assertEquals("Tuner", section(R.id.artist_text));
    }

    /** A new screen: Robolectric prepares a managed dialog only when it creates it. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // Keyed by the full URL, the source the remote file's retriever is given.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Tones");
        launch();
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone A (remote)", section(R.id.title_text));
        assertEquals("Tones", section(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        launch();
        pick(2, R.string.audio_context_menu_track_info);
        // The dialog joins lines with the platform separator, so the expected text is built with
        // the same one.
        String n = System.getProperty("line.separator");
        assertEquals("Live radio" + n + n + "Band - Song", section(R.id.title_text));
        // Each line is one figure from the server's status page, in this order.
        assertEquals("The stream is on the air." + n + "Listeners: 12 (9 unique)" + n
                + "Peak listeners: 40" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s",
                section(R.id.shoutcast_text));
    }

    /** A stream whose server has no status page shows its title, and the page is not asked for again. */
    @Test
    public void aLiveStreamWithoutAStatusPageShowsItsTitleOnly() {
        // Counts requests to the status page over the two lookups below.
        AtomicInteger asked = new AtomicInteger();
        // The usual status page is swapped for one that answers 404 with no body, which is what
        // length -1 sends.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        launch();
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
        // A second lookup of the same row; the count must still be one afterwards.
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals(1, asked.get());
    }

    @Test
    public void aLookupWithNothingPendingReportsTheFailure() {
        launch();
        // The progress dialog of a lookup with nothing pending (as restored after the lookup ended),
        // told in the screen's own words (Audio452104 names the missing track).
        screen.showDialog(3);
        // The shown dialog starts its lookup here and, with nothing pending, ends in a toast.
        host.run();
        assertEquals(name.equals("Audio452104") ? "Could not get the selected track."
                : "Unable to get the track info.", getTextOfLatestToast());
    }
}
