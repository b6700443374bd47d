/*
 * Drives each screen's share and set-as-sound actions end to end. Before every test the served
 * list is saved, external storage is mounted and MediaStandIn is installed at the media authority,
 * so a set action's MediaStore insert lands in its rows list. Each test launches a screen, picks a
 * row-menu item and reads the outcome from what Robolectric recorded: the next started activity
 * for a share, the latest toast for a refusal, or the default sound URI traced back to a
 * MediaStandIn row. The alarm test walks the whole grant path in order: confirm dialog,
 * write-settings screen, storage request, then the set.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Share and set as a sound from the row menu, and share from the options menu, on a saved list of
 * an asset, a remote file and a live stream whose server runs on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackActionsTest extends ScreenDriver {
    /**
     * The only runtime permission these tests grant, and the one whose request the alarm test
     * expects first.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array holds one screen name, passed to the constructor and on to ScreenDriver.
        return ScreenHost.screens();
    }

    /**
     * Full URL of the remote track as saveServedList returns it; the remote share text ends with
     * it.
     */
    private String remote;
    /**
     * Registered again before every test, so the first insert of a test is its first row.
     */
    private MediaStandIn media;

    public ScreenTrackActionsTest(String name) {
        super(name);
    }

    @Before
    public void saveTheList() throws Exception {
        remote = saveServedList();
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // Mounted by default so set actions get past the storage check;
        // eachActionReportsWhatStopsIt unmounts it to reach that refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String sharedText() {
        // Each call takes one started intent off the queue, so it must follow exactly one share
        // action.
        Intent send = shadowOf(screen).getNextStartedActivity();
        // Action and type are compared as one string, e.g. "android.intent.action.SEND
        // text/plain", so a failure shows both.
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The default sound is the MediaStore row of the track's copy in the public folder. */
    private void assertSet(int type, String folder) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("no default sound", uri);
        // A default URI ending in /1 has id 1 and reads row index 0, whose _data must be the path
        // of tone1.wav in the given public folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder) + "/tone1.wav",
                media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
    }

    @Test
    public void shareSendsTheListeningTextWithTheUriOfARemoteTrack() {
        launch();
        pick(0, R.string.audio_context_menu_share);
        // Row 0 is the asset, so its text has no URI after the title.
        assertEquals("Listening to Tone A", sharedText());
        pick(1, R.string.audio_context_menu_share);
        // Row 1 is the remote file, so its URL follows the title after a space.
        assertEquals("Listening to Tone A (remote) " + remote, sharedText());
        // The options menu shares the track that plays.
        row(1).performClick();
        // The options menu is clicked only after this run, once the click on row 1 has been
        // handled.
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A (remote) " + remote, sharedText());
    }

    @Test
    public void aGrantedTrackIsSetAsRingtoneAtOnce() {
        // Granted before launch, so the pick leads straight to the set with no dialog or request,
        // and the check follows it directly.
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
        // Write-settings starts denied, so the pick must pass through the confirm dialog and the
        // system settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Started for a result, with the app's own package as data, e.g. "package:" followed by
        // the package name.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        // The user allows it there; the settings screen returns RESULT_CANCELED all the same.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Despite RESULT_CANCELED, the next step is a storage request, checked here as the first
        // permission asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The grant is delivered by hand with the request's own code; the alarm is checked only
        // after host.run.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void eachActionReportsWhatStopsIt() {
        shadowOf(host.app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant that comes before the list is loaded, then one with no track pending (as to a
        // screen recreated while the request was shown).
        open(Robolectric.buildActivity(type).setup());
        // Sent before host.run, while the list is still unloaded, so the screen answers with the
        // playlist toast.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, granted);
        assertEquals("The playlist is not loaded.", getTextOfLatestToast());
        host.run();
        // The same grant after the load: nothing was picked, so the screen reports that it has no
        // selected track.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, granted);
        assertEquals("Could not get the selected track.", getTextOfLatestToast());

        // Removed storage stops the alarm before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", getTextOfLatestToast());
        // Remounted so the notification pick on row 2 fails only because that row is a live
        // stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", getTextOfLatestToast());
    }
}
