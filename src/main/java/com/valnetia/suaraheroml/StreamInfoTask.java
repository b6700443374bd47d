/*
 * Reads the tags of one track with MediaMetadataRetriever on the AsyncTask background thread and
 * passes a TrackInfo, or null, to the callback. Callers hold it as a TrackInfoTask so they can
 * cancel it; a cancelled AsyncTask calls onCancelled instead of onPostExecute, so the callback
 * then never fires. Only the first uri passed to execute is used.
 */
package com.valnetia.suaraheroml;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (a URL or a file path) and hands them to the
 * callback on the UI thread, null if they cannot be read.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in finally, so the native retriever is freed on success and on failure; its
                // IOException is only logged so that it cannot replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
