/*
 * Works on the IntentService's worker thread. It takes the map that AudioCacheService has
 * registered for the file, or else reads the file with AudioCacheLoader.read, or else starts an
 * empty map when the file is missing. It then applies the three setters and writes the map back
 * with AudioCacheSaver.write. Like the other cache services, it holds the foreground for its whole
 * life. The result broadcast carries every extra of the request, so receivers can tell which
 * download it answers.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the current one: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * saves that file, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(
                this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetia.suaraheroml.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valnetia.suaraheroml.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so its statusListener, if one is set, is told
            // of each step as well as the file being rewritten.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means the index has no entries yet. The new map has no delete
                    // listener and is not registered with AudioCacheService.
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set first, so the uri counts as tracked before it is marked downloaded.
            map.setPath(key, intent.getStringExtra("com.valnetia.suaraheroml.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.valnetia.suaraheroml.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so KEY, PATH and AUDIO_CACHE_FILENAME come
        // back unchanged.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
