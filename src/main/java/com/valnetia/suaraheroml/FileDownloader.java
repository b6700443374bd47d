/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras, and downloadFile resolves the target path,
 * holds a Wi-Fi lock and hands the transfer to DownloadUtils with a ProgressReporter. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile flags that the worker
 * and the reporter read. Broadcasts carry the extras of the intent they answer, so receivers can
 * match them to a request.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * One reporter is made per transfer; it sets the read buffer size, relays byte counts as
     * PROGRESS broadcasts and returns the cancel flag on each update.
     */
    private final class ProgressReporter implements DownloadUtils.DownloadProgressListener {
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;
        /**
         * Set by onStartCommand or onDestroy on the main thread while the worker reads it, hence
         * volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, 100 MiB gives 5 MiB, while 10 MiB gives 512 KiB and is raised to the
            // 2,097,152-byte floor; before setTotalBytes runs, totalBytes is 0, so the floor
            // applies.
            return Math.max((int) (totalBytes * 0.05), 2048 << 10);
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, requestIntent);
            }

            // Once cancelled, no further progress is broadcast and true is returned on every later
            // update.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    LocalBroadcastManager broadcastManager;
    volatile ProgressReporter progressReporter;

    private volatile boolean cancelled;
    /**
     * Written by the worker for the download now running and read by onStartCommand to decide
     * whether a cancel request applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.valnetia.suaraheroml.FileDownloader.broadcast.CANCELLED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras, if any, are copied first, so the FROM_URI put below overrides any key
        // with the same name.
        if (requestIntent != null) {
            dataIntent.putExtras(requestIntent);
        }
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(dataIntent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.valnetia.suaraheroml.FileDownloader.broadcast.ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            dataIntent.putExtras(requestIntent);
        }
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(dataIntent);
    }

    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwriteIfExists, Intent requestIntent) {
        File outputFile = fromUri == null || toPath == null ? null : new File(toPath);
        if (outputFile != null && outputFile.isDirectory()) {
            // When the target is an existing directory, the name comes from the URL, so toPath may
            // be either a folder or a full file path.
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(toPath, guessedFilename);
        }

        if (outputFile == null) {
            return null;
        }

        // If the file exists and overwrite is off, nothing is fetched and the existing file is
        // returned, which onHandleIntent then reports as DOWNLOADED.
        if (overwriteIfExists || !outputFile.exists()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however many acquires
                    // ran, so the finally block needs only one.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uOE) {
                        uOE.printStackTrace();
                    }
                }

                String outputPath = outputFile.getAbsolutePath();

                Intent dataIntent = new Intent();
                dataIntent.setAction("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADING");
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    dataIntent.putExtras(requestIntent.getExtras());
                }
                dataIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
                dataIntent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", outputPath);
                broadcastManager.sendBroadcast(dataIntent);

                // The reporter gets a copy of the request, so PROGRESS broadcasts include its
                // extras.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));

                DownloadUtils.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            } catch (IOException ioe) {
                // Clearing the result keeps onHandleIntent from also sending DOWNLOADED after this
                // ERROR.
                outputFile = null;
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), requestIntent);
            } finally {
                // Runs after success or any exception, so the lock is not left held when this
                // method exits.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return outputFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still running, so the reporter returns true at its next progress
        // update.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing to download.
        if ("com.valnetia.suaraheroml.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can compare incoming cancel requests against this
        // download.
        fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.valnetia.suaraheroml.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.valnetia.suaraheroml.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valnetia.suaraheroml.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valnetia.suaraheroml.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteIfExists = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);

        // A cancel only sets the flag, so it is checked after the transfer returns, and CANCELLED
        // is sent instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means the download failed and ERROR was already sent.
        if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while a
        // download is still in progress.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.valnetia.suaraheroml.FileDownloader.action.CANCEL")) {
                    String itemUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                    long eventTime = intent.getLongExtra("com.valnetia.suaraheroml.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download is ignored
                    boolean timestampMatch = eventTime == 0 || timestamp == 0 || eventTime >= timestamp;

                    // A null URI cancels whatever is running, an empty one cancels nothing, and
                    // otherwise the URI must match the current download. With a current timestamp
                    // of 5000, a cancel stamped 4000 is ignored, while one stamped 5000, 6000 or 0
                    // is accepted.
                    if (itemUri == null || (itemUri.length() > 0 && itemUri.equals(fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (progressReporter != null) progressReporter.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The super call queues every intent, cancels included, which is why onHandleIntent skips
        // CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * toPath is the resolved absolute path, which differs from the requested one when a directory
     * was given.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADED");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            dataIntent.putExtras(requestIntent.getExtras());
        }
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(dataIntent);
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent dataIntent = new Intent();
        dataIntent.setAction("com.valnetia.suaraheroml.FileDownloader.broadcast.PROGRESS");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            dataIntent.putExtras(requestIntent.getExtras());
        }
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.PROGRESS_BYTES", progressBytes);
        dataIntent.putExtra("com.valnetia.suaraheroml.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(dataIntent);
    }
}
