/*
 * Serializes the AudioCacheMap that AudioCacheService has registered under the request's FILENAME
 * into the private app file of that name, on the IntentService's worker thread. It then broadcasts
 * locally an action ending in SAVED or ERROR, carrying the file name. The service stays in the
 * foreground for its whole life, with a bare notification on the cache service's channel. write is
 * shared with AudioCacheUpdater.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache index
 * file in the app files dir and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(
                this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.valnetia.suaraheroml.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);
        // Receivers match the result to their request by the FILENAME extra, since the action
        // tells only success or failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeObject(map);
        }
    }
}
