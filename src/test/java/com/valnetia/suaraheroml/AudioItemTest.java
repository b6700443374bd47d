/*
 * Checks AudioItem under Robolectric, which gives a working Parcel. An item must keep its
 * location, type, title, description and year through writeToParcel and CREATOR. The track type
 * string decides the asset, remote, downloadable and live-stream flags, and sameness depends on
 * both location and type, with special cases for the empty item and null.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    /**
     * Fixes the title to "T" and the description to "D", so only location and type vary between
     * items. The type string goes through TrackType.of, which the second test shows accepts
     * "Remote" as remote.
     */
    private static AudioItem item(String uri, String type) {
        return new AudioItem(uri, "T", "D", AudioItem.TrackType.of(type));
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = item("http://127.0.0.1/a.wav", "remote");
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first written byte; without it the read
        // would start after the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("T", copy.title);
        assertEquals("D", copy.description);
        assertEquals("1999", copy.year);
    }

    @Test
    public void theTrackTypeDecidesSourceSharingAndDownload() {
        AudioItem asset = item("a.wav", "asset");
        AudioItem remote = item("http://h/a.wav", "Remote");
        AudioItem live = item("http://h/live", "live");
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        assertTrue(live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
    }

    @Test
    public void sameTrackMeansSameLocationAndTypeAndTheEmptyItemIsNone() {
        assertTrue(AudioItem.areSame(item("a.wav", "asset"), item("a.wav", "asset")));
        assertFalse(item("a.wav", "asset").isSameAs(item("a.wav", "remote")));
        assertFalse(item("a.wav", "asset").isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
    }
}
