/*
 * Handles one request at a time on the IntentService worker thread, so copying, downloading and
 * MediaStore queries stay off the UI thread. onHandleIntent checks the type and then the item,
 * calls copy to write the file, then addToMediaStore to get a content uri, and makes that uri the
 * default. An IOException or SecurityException from any of these steps becomes one ERROR broadcast
 * naming the sound type, so a request ends in a single broadcast unless some other unchecked
 * exception escapes.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager type 1, 2 or 4):
 * copies it into the public folder of that type, adds it to MediaStore, makes it the default and
 * reports RINGTONE_SET, or ERROR with an ERROR_MESSAGE, as a local broadcast. An asset is read from
 * the playlist's asset folder; a remote file is downloaded, as the cache index is not known here.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extra keys and of the result actions; broadcast("ERROR", ...) sends the
     * action PREFIX + "ERROR", and receivers must match it exactly.
     */
    private static final String PREFIX = "com.valnetia.suaraheroml.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type gives 0, which matches no case and is reported as invalid parameters.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String directory;
        String column;
        int label;
        // Each case sets three values that must stay consistent with one another: the public
        // folder, the MediaStore flag column and the label used in messages.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                label = R.string.alarm_sound;
                break;
            default:
                broadcast("ERROR", getString(R.string.error_invalid_parameters));
                return;
        }
        // The type is checked first, so a bad type is reported even when the item is also missing.
        if (item == null) {
            broadcast("ERROR", getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream()) {
            broadcast("ERROR", getString(R.string.unable_to_set_live_stream, getString(label)));
        } else {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked; if the folder is missing, the asset copy fails with
                // FileNotFoundException, an IOException that is reported below.
                dir.mkdirs();
                File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
                copy(item, folder, file);
                // The file has to be written and entered in MediaStore before its content uri can
                // be made the default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        addToMediaStore(item, file, column));
                broadcast("RINGTONE_SET", null);
            } catch (IOException | SecurityException e) {
                broadcast("ERROR", getString(R.string.unable_to_set_sound, getString(label),
                        e.toString()));
            }
        }
    }

    /** An asset is copied from folder + "/" + uri (uri alone without a folder); else downloaded. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            // Example: folder "audio" with uri "a.mp3" gives "audio/a.mp3", while a null or empty
            // folder gives just "a.mp3".
            String path = ((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(path);
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KiB chunks until read returns -1; try-with-resources closes both
                // streams even when a read or a write fails.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } else {
            // The listener reports no progress and ignores the total size; it only sets a 64 KiB
            // buffer.
            DownloadUtils.download(item.uri, file, null, null,
                    new DownloadUtils.DownloadProgressListener() {
                @Override
                public int getBufferSize() {
                    return 65536;
                }

                @Override
                public boolean onProgress(long bytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
        }
    }

    /** Updates the row with the file's DATA, or inserts one; returns its uri. */
    private Uri addToMediaStore(AudioItem item, File file, String column) throws IOException {
        // The absolute path is both the stored DATA value and the key used to look up an existing
        // row.
        String path = file.getAbsolutePath();
        // Picks the internal or external audio table according to where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        // Guessed from the file's extension; it is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        // Sets the flag for the chosen type, e.g. IS_ALARM for an alarm, and marks the file as not
        // music.
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Looks the file up by path first, so setting the same file again updates its row instead
        // of adding a duplicate.
        try (Cursor cursor = resolver.query(contentUri, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null)) {
            if ((cursor != null) && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        // Inserted only when no row matched; a null uri becomes an IOException, so onHandleIntent
        // reports it as an error.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    private void broadcast(String result, String errorMessage) {
        Intent intent = new Intent(PREFIX + result);
        // Every category on an intent must also be in the receiver's filter, so receivers must
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorMessage != null) {
            // This key is not under PREFIX, so receivers read the message with this full name.
            intent.putExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE", errorMessage);
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
