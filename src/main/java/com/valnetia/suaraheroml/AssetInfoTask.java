/*
 * Runs MediaMetadataRetriever off the UI thread on the asset's region of its file. It builds a
 * TrackInfo from the retriever and passes the result, or null, to the callback through
 * onPostExecute.
 */
package com.valnetia.suaraheroml;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track and hands them to the callback on the UI thread, null if they
 * cannot be read. The descriptor is closed when done.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; execute must be given at least one, or this index
        // fails.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are passed because an asset descriptor can cover only
            // part of the underlying file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A retriever failure becomes null, which the callback then receives.
            return null;
        } finally {
            // Both resources are released on every path. Each close has its own try, so a failing
            // release still lets the descriptor be closed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
