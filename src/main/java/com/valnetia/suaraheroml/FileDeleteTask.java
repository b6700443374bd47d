/*
 * Wraps one File.delete() in an AsyncTask: execute() takes a path, and the boolean outcome reaches
 * the listener after the background step.
 */
package com.valnetia.suaraheroml;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports on the main thread
 * whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false also covers a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
