/*
 * Keeps one active in-memory map of cached audio items keyed by source uri, and drives separate
 * downloader, loader, saver and updater services through intents, hearing back from them by local
 * broadcast. Requests arrive through the public methods or onStartCommand actions. startDownload
 * puts the service in the foreground, raises activeCount, records the uri in pendingDownloads and
 * starts the downloader. Four inner receivers, registered in onCreate, turn the outcome broadcasts
 * into map state changes and AudioCache.* rebroadcasts, and lower the count; at zero the map is
 * saved if changed and the foreground ends. A static table of maps by cache file name is filled by
 * putCacheMap before a save starts and read by getCacheMap after a load reports in, while
 * savingFile, loadingFile and nextFile track one save and one load at a time.
 */
package com.valnetia.suaraheroml;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.valnetia.suaraheroml.CacheItem.CacheState.CANCELLED;
import static com.valnetia.suaraheroml.CacheItem.CacheState.DOWNLOADED;
import static com.valnetia.suaraheroml.CacheItem.CacheState.DOWNLOADING;
import static com.valnetia.suaraheroml.CacheItem.CacheState.ERROR;
import static com.valnetia.suaraheroml.CacheItem.CacheState.QUEUED;
import static com.valnetia.suaraheroml.CacheItem.CacheState.READY;

/**
 * Service that holds the audio cache map
 * and starts background tasks to load, save, download and delete cached files
 */
public class AudioCacheService extends Service
        implements CacheConnectionTask {

    /**
     * Name of the cache file whose save is running, or "" when none. startSave skips a second save
     * of the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is running, or "" when none. loadFile skips a request for
     * this same name, and the loader's cancel, not-found and error broadcasts only count when they
     * match it.
     */
    private String loadingFile;
    /**
     * Cache file that the active cacheMap belongs to. Each download and cancel request is stamped
     * with it, so the downloader receiver can tell its own requests apart, and save or load
     * actions without a file name fall back to it.
     */
    private String currentFile = "";
    /**
     * File to load once the running save ends. Each saver outcome (saved, cancelled or error)
     * loads it and then clears it, and loadFile clears it when it loads that same name.
     */
    private String nextFile = "";

    /**
     * One receiver per background service, registered in onCreate and set back to null in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * hasUnsavedChanges compares these two times. A status change at 1000 with the last save at
     * 900 gives 1000 > 900, so a save is due; after a save reported at 1200, 1000 > 1200 is false
     * and saveIfChanged does nothing.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Posts the progress notification and creates the notification channel on Android O and later.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so startForeground and every progress
     * update change the text and bar of one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second receiver of item status changes; statusListener forwards to it only when it
     * is not null.
     */
    private CacheConnectionTask.ItemStatusListener itemListener;

    /**
     * Number of download requests holding the service in the foreground. startDownload raises it;
     * each ending of a current or pending download lowers it. It is clamped at 0, and reaching 0
     * saves the map if changed and removes the foreground notification.
     */
    private int activeCount;

    /**
     * Uris whose downloads this service is waiting on. It is null when empty, created lazily by
     * addPending. startDownload uses it to skip duplicate requests, and each receiver uses it to
     * decide whether an outcome lowers activeCount.
     */
    private Set<String> pendingDownloads;


    /**
     * Handles the downloader's broadcasts. A broadcast is acted on when it was stamped with
     * currentFile or when the active map tracks its uri, so requests made under another cache file
     * can still update entries the current map shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadFilename = intent.getStringExtra("com.valnetia.suaraheroml.extra.AUDIO_CACHE_FILENAME");
            // A null or different stamp, such as one from before a switchTo, makes this false, and
            // then only isTracked decides.
            boolean isCurrentFile = (loadFilename != null) && loadFilename.equals(currentFile);

            // Marks the entry as downloading and adds the uri to pending even when startDownload
            // did not, so its later outcome goes through the same bookkeeping. Other listeners get
            // ACTION_DOWNLOADING with the uri and the target path.
            if ("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("com.valnetia.suaraheroml.extra.TO_PATH");

                        cacheMap.setState(fromUri, DOWNLOADING);
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", filePath);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("com.valnetia.suaraheroml.extra.TO_PATH");

                        // Sets both the downloaded flag and the DOWNLOADED state on the entry
                        // before any autoplay or listener broadcast happens.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, DOWNLOADED);

                        // The play intent handed to startDownload travels through the downloader
                        // and comes back in this broadcast. A cancelled PendingIntent is ignored,
                        // so playback is simply skipped.
                        boolean autoplay = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the play intent was cancelled
                                }
                            }
                        }

                        // Worked out before the uri leaves pendingDownloads, because isPending
                        // would return false once it is removed.
                        boolean decrement = isCurrentFile ||
                                isPending(fromUri);

                        // The set goes back to null once empty, matching addPending's lazy
                        // creation and isPending's null check.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear of the finished file before a possible save and the
                        // removal of the foreground notification.
                        notifyDownloaded(fromUri, filePath);

                        if (decrement) {
                            activeCount--;
                            // The last active request has ended: write the map if anything changed
                            // since the last save and drop the foreground notification.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the stamp differs from currentFile, even if the current map
                    // also tracks the uri. For example, a download started under "a.cache" that
                    // finishes after switchTo("b.cache") is sent to the updater, which records it
                    // in "a.cache".
                    if (!isCurrentFile) {
                        // the download belongs to another cache file, let the updater record it there
                        String filePath = intent.getStringExtra("com.valnetia.suaraheroml.extra.TO_PATH");
                        if (loadFilename != null && loadFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {

                            Intent updaterIntent = new Intent(
                                    "com.valnetia.suaraheroml.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, the autoplay flag and play intent
                                // included, into the updater request.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // These puts come after the copy, so they override any copied values
                            // under the same keys. The updater finds the entry by KEY and writes
                            // PATH.
                            updaterIntent.putExtra("com.valnetia.suaraheroml.extra.AUDIO_CACHE_FILENAME", loadFilename);
                            updaterIntent.putExtra("com.valnetia.suaraheroml.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.valnetia.suaraheroml.extra.PATH", filePath);

                            // Started as a foreground service so the start is allowed while the
                            // app is in the background on newer Android. The platform then expects
                            // the updater to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.valnetia.suaraheroml.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        // Missing extras default to 0. Both values are narrowed to int for
                        // NotificationCompat's setProgress.
                        long fileBytes = intent.getLongExtra("com.valnetia.suaraheroml.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.valnetia.suaraheroml.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.valnetia.suaraheroml.extra.TO_PATH");
                        String fileTitle = "";
                        if (filePath != null) {
                            fileTitle = filePath;
                            // Shows only the last path segment, trying '/' first and then '\'.
                            // "/cache/audio/song.mp3" becomes "song.mp3"; a path without a
                            // separator is shown whole.
                            int wordStart = fileTitle.lastIndexOf('/');
                            if (wordStart < 0)  wordStart = fileTitle.lastIndexOf('\\');
                            if (wordStart >= 0) fileTitle = fileTitle.substring(wordStart + 1);
                        }

                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileTitle)
                                        .setProgress((int) totalBytes, (int) fileBytes, false)
                                        .build();
                        // Uses the same id that startForeground used, so each update replaces the
                        // foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.valnetia.suaraheroml.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        // Only the state changes here. No ACTION_CANCELLED is sent, since that
                        // action is used for cache file names in notifyCancelled.
                        cacheMap.setState(fromUri, CANCELLED);

                        boolean decrement = isCurrentFile ||
                                isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valnetia.suaraheroml.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        // A message from the downloader is passed on in the FILE extra of
                        // ACTION_ERROR. Without one, notifyError sends a blank FILE, which marks
                        // the default error.
                        cacheMap.setState(fromUri, ERROR);
                        String errorMessage = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valnetia.suaraheroml.extra.FILE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }

                        // Same bookkeeping as the cancelled case: the foreground count only falls
                        // for the current file's downloads or pending ones.
                        boolean decrement = isCurrentFile ||
                                isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's broadcasts. Only a broadcast naming savingFile is acted on, so results
     * of an older save that a newer one replaced are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
                if (intentFile != null && intentFile.equals(savingFile)) {
                    // Stamped when the save finishes, so hasUnsavedChanges stays false until the
                    // next change is recorded.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", intentFile);
                    localBroadcast.sendBroadcast(savedIntent);

                    // Cleared before nextFile is loaded, so a later startSave for this name is not
                    // skipped.
                    savingFile = "";

                    // A load queued behind the save runs after any outcome of the save, as the
                    // cancelled and error branches below do the same.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
                if (intentFile != null && intentFile.equals(savingFile)) {
                    notifyCancelled(intentFile);
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
                if (intentFile != null && intentFile.equals(savingFile)) {
                    notifyError();
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts in two modes. A MERGE_AND_DELETE load, started by
     * loadAndMerge, folds another cache file into the active map and deletes it. A plain load of
     * currentFile makes the loaded map active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
                if (intentFile != null && intentFile.length() > 0) {
                    // Only set on loads started by loadAndMerge.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // The loaded map is taken from the static table under its own file name.
                        // If the table has none, nothing changes and no ACTION_LOADED is sent.
                        if (intentFile != null && intentFile.length() > 0 &&
                                !intentFile.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(intentFile);
                            if (map != null) {
                                // Listeners are reattached because this map is about to become the
                                // active one.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // The active entries are merged into the loaded map, and the
                                    // loaded map then replaces cacheMap.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registered under currentFile, not under the loaded name, so the
                                // next save of the current file writes the merged result.
                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete task's result callback does nothing.
                                File actualFile = getFileStreamPath(intentFile);
                                String filePath = actualFile.getAbsolutePath();
                                if (actualFile.exists()) {
                                    new FileDeleteTask(result -> {
                                    }).execute(filePath);
                                }

                                // The flag in preferences makes loadAndMerge skip this name from
                                // now on, and the merged file's map leaves the static table.
                                markNotFound(AudioCacheService.this, intentFile);
                                if (intentFile != null && intentFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(intentFile);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Counts as an unsaved change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(intentFile);
                        }
                    } else if (intentFile.equals(currentFile)) {
                        setCurrent(intentFile, true);
                        if (intentFile.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(intentFile);
                        loadingFile = "";
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
                if (intentFile != null && intentFile.equals(loadingFile)) {
                    notifyCancelled(intentFile);
                    loadingFile = "";
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, intentFile);
                } else {
                    if (intentFile != null && intentFile.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (intentFile != null && intentFile.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's broadcasts for downloads recorded in another cache file. activeCount
     * and pendingDownloads only change when the uri is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.valnetia.suaraheroml.extra.PATH");

                    // Plays the intent carried back by the updater's broadcast. A cancelled
                    // PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the play intent was cancelled
                            }
                        }
                    }

                    // A pending uri gets the same bookkeeping as a finished download in the
                    // downloader receiver. Otherwise only the downloaded broadcast goes out.
                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromUri, filePath);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        notifyDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheMap reports file removals through this listener. A failure is sent with the
     * unable_to_delete_file text, formatted with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (fromUri, filePath, deleted) -> {
        if (deleted) {
            notifyDeleted(fromUri, filePath);
        } else {
            notifyFileError(
                    getString(R.string.unable_to_delete_file, filePath),
                    fromUri
            );
        }
    };

    /**
     * Every item status change counts as an unsaved change, so a later saveIfChanged writes it.
     * The state is sent by its enum name.
     */
    private ItemStatusListener statusListener = (fromUri, state) -> {

        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra("com.valnetia.suaraheroml.extra.FILE", fromUri);
        // Inside the lambda, this refers to the service, so the service's local broadcast manager
        // sends the event.
        this.localBroadcast.sendBroadcast(intent);

        if (itemListener != null) {
            itemListener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * The active map. It is declared after mapListener, so field initialization order has already
     * assigned the listener when this runs. onCreate later attaches statusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Assigned in onCreate. Every notify method and receiver uses it, so none of them can run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    // Cache maps keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before any map has been put, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * A null map removes the name's entry, while a null or empty name is ignored. The
     * ConcurrentHashMap is created on the first put with a valid name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Saves the active map under currentFile. startSave does nothing while currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" + name flag to the "AudioCacheService" preferences. apply() commits in
     * the background; loadAndMerge reads the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is put in the static table first for
     * the saver to find. A save of another name replaces savingFile, and broadcasts from the
     * earlier save are ignored after that.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savingFile)) {

            Intent startIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            startIntent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);

            savingFile = fileName;
            ContextCompat.startForegroundService(this, startIntent);
        }
    }

    /**
     * Adopts the map already registered for filename, merging the present entries into it when
     * asked. With no map registered, a fresh empty map becomes active, is registered and a load of
     * the file starts. Either way currentFile becomes filename.
     */
    private void setCurrent(String filename, boolean mergeFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            if (mergeFromCurrent && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created once on the audio_cache channel. It is ongoing and alerts only once, so repeated
     * progress builds do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, whatever file that map belongs to.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Creates the set on first use; adding a uri that is already pending leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A blank FILE extra tells listeners this is the default error with no specific item.
     */
    void notifyError() {
        Intent defaultIntent = new Intent();
        defaultIntent.setAction(ACTION_ERROR);
        defaultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        defaultIntent.putExtra("com.valnetia.suaraheroml.extra.FILE", ""); // send blank file name to indicate default error
        localBroadcast.sendBroadcast(defaultIntent);
    }

    /**
     * Skips null, empty, or the name already loading. The loader is started with startService, and
     * the result comes back to AudioCacheLoaderReceiver.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);

            // A queued load of this name is dropped so the saver receiver will not load it a
            // second time.
            if (fileName.equals(nextFile)) {
                nextFile = "";
            }
        }
    }


    /**
     * Public methods to allow an outside class to change state in service
     */

    public void setProgress(String fromUri, int progress) {
        // These delegate to the active map and do nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setState(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, status);
        }
    }

    void notifyDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * False when the set is null (nothing pending) or the uri is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * fileName must not be null. The request is skipped when the file was flagged missing before
     * or is the current file. Otherwise the loader runs in MERGE_AND_DELETE mode and
     * AudioCacheLoaderReceiver finishes the merge.
     */
    public void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean missing = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                missing = preferences.getBoolean("notfound_" + fileName, false);
            }
            if (!missing && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);

                intent.putExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Sends ACTION_ERROR with both a readable message and the uri it concerns.
     */
    void notifyFileError(String message, String fromUri) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE", message);
        notifyIntent.putExtra("com.valnetia.suaraheroml.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(notifyIntent);
    }

    /**
     * From "a" to "b": the map of "a" is registered and saved, then setCurrent("b", false) adopts
     * or loads "b" without merging. With no current file yet, setCurrent merges, so entries
     * gathered before any file was chosen carry over. With no map at all, setCurrent runs without
     * merging.
     */
    public void switchTo(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    // nothing to do if setting same filename
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    setCurrent(fileName, true);
                    return;
                }
            }
            setCurrent(fileName, false);
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true without starting anything if the uri is already pending. Also returns true when
     * the file is already cached (unless overwrite; an autoplay request then plays it at once) or
     * the download was started. Returns false without a uri, a map or an available cache.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        // Checked before activeCount is raised, so a duplicate request does not hold the
        // foreground a second time.
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // Raised before any check. Each return below either waits for a downloader outcome to
        // lower it or lowers it at once.
        activeCount++;

        // Foreground starts before the cache checks. The empty-text notification is later replaced
        // by progress updates, or ends with the count when no download starts.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file still exists is reported as already cached. If the file is gone,
            // the code goes on to download it again.
            if (!overwrite && cacheMap.hasEntry(fromUri)) {
                String fileName = cacheMap.getFilePath(fromUri);
                File file = new File(fileName);
                if (file.exists()) {
                    cacheMap.setState(fromUri, READY);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
                    intent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", fileName);
                    localBroadcast.sendBroadcast(intent);
                    if (autoplay && playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // the play intent was cancelled
                        }
                    }

                    // No save here; the already-cached path only set the state to READY.
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // With no storage available, control falls to the failure path, which undoes the count
            // and returns false.
            if (CacheSettings.isStorageAvailable()) {
                cacheMap.setState(fromUri, QUEUED);
                // The result of mkdirs is ignored; the call only makes sure the cache directory
                // exists before the downloader writes.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored in the entry, and the intent reads it back from the map.
                String filepath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, filepath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", autoplay);
                // The currentFile stamp lets the downloader receiver treat results as the current
                // file's, and lets results sent after a switch go to the updater for this file.
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Time of the request.
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.valnetia.suaraheroml.extra.OVERWRITE", false);

                // text/html responses are refused, for example an HTML page served in place of
                // audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valnetia.suaraheroml.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);
                // Marks the uri pending so repeat requests return early and the outcome lowers
                // activeCount.
                addPending(fromUri);
                return true;
            }
        }
        // No uri, no map, or no storage: undo this call's count and drop the foreground when
        // nothing else is active.
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
        return false;
    }

    void notifyDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetia.suaraheroml.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Only queued or downloading entries get a cancel request. The downloader's CANCELLED
     * broadcast then does the state and count bookkeeping.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == QUEUED || state == DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.valnetia.suaraheroml.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.valnetia.suaraheroml.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.valnetia.suaraheroml.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the entry exists and the cache is available, even if no file was found.
     * A missing file is reset to READY at once, while an existing file is reset only after the
     * asynchronous delete succeeds.
     */
    public boolean delete(String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isStorageAvailable() &&
                cacheMap.hasEntry(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {

                final File file = new File(path);
                if (file.exists()) {
                    // The map and the broadcast change only when the task reports success. A
                    // failure sends the unable_to_delete_file message instead.
                    new FileDeleteTask(deleted -> {
                        if (deleted) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setState(fromUri, READY);
                            notifyDeleted(fromUri, path);
                        } else {
                            notifyFileError(
                                    getString(R.string.unable_to_delete_file, path),
                                    fromUri
                            );
                        }
                    }).execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() stands in when there is no active map, as after onDestroy.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public boolean contains(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }


    /**
     * Each bind returns a new ServiceBinder holding this service, through which clients call the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the platform to call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Prepares broadcasting, the notification channel, the active map and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel has low importance and is hidden on the lock screen, with no badge,
                // lights or vibration, so progress notifications stay quiet.
                NotificationChannel chan = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                chan.setShowBadge(false);
                chan.enableLights(false);
                chan.enableVibration(false);
                notificationManager.createNotificationChannel(chan);
        }

        // Create a cache map if there is none yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached whichever map survived the check above, so status changes are stamped and
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Each filter includes CATEGORY_DEFAULT, matching the category on every broadcast this
        // service expects.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valnetia.suaraheroml.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valnetia.suaraheroml.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valnetia.suaraheroml.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valnetia.suaraheroml.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valnetia.suaraheroml.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, saverFilter);
            // Resets the save and load guards together with their receivers, so no stale name
            // blocks the first request.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valnetia.suaraheroml.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        // The updater receiver has no guard field to reset.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * ACTION_START and ACTION_SET_ITEM do nothing beyond starting the service. Save and load fall
     * back to currentFile when no name is given. ONLY_IF_CHANGED limits a save to when
     * hasUnsavedChanges is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
            if ((intentFile == null || intentFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                intentFile = currentFile;
            }

            boolean ifChanged = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(intentFile);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String intentFile = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
            if ((intentFile == null || intentFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                intentFile = currentFile;
            }
            loadFile(intentFile);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT");

            // Unpacks the same options that startDownload takes, passing along the play intent if
            // one was sent.
            startDownload(fromUri, overwrite, autoplay, playIntent);

        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra("com.valnetia.suaraheroml.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: the platform does not restart the service after killing it unless new
        // start requests are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no outcome broadcast can reach a service whose map
        // is about to be dropped.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave puts the map in the static table before cacheMap becomes null, so the saver
        // can still reach it.
        saveIfChanged();

        if (cacheMap != null) {
            // Listeners are detached so the map no longer calls back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Channel id used both when creating the channel in onCreate and by the notification builder.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START =
            "com.valnetia.suaraheroml.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE =
            "com.valnetia.suaraheroml.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE =
            "com.valnetia.suaraheroml.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.valnetia.suaraheroml.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.valnetia.suaraheroml.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String ACTION_DOWNLOADING =
            "com.valnetia.suaraheroml.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
            "com.valnetia.suaraheroml.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED =
            "com.valnetia.suaraheroml.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE =
            "com.valnetia.suaraheroml.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR =
            "com.valnetia.suaraheroml.AudioCache.broadcast.ERROR";

    public static final String ACTION_SAVED =
            "com.valnetia.suaraheroml.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED =
            "com.valnetia.suaraheroml.AudioCache.broadcast.LOADED";
    public static final String ACTION_ALREADY_IN_CACHE =
            "com.valnetia.suaraheroml.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED =
            "com.valnetia.suaraheroml.AudioCache.broadcast.CANCELLED";

    /**
     * Holds the CacheState enum name in status-change broadcasts.
     */
    public static final String EXTRA_STATUS = "com.valnetia.suaraheroml.extra.STATUS";
}
