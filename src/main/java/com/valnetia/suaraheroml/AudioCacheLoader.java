/*
 * Loads one serialized AudioCacheMap on the IntentService's worker thread and reports the outcome
 * by local broadcast. The broadcast's action ends in LOADED, FILE_NOT_FOUND or ERROR. Receivers
 * get back the file name and the request's MERGE_AND_DELETE flag, which is false when the request
 * had none. read is also used by AudioCacheUpdater.
 */
package com.valnetia.suaraheroml;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file from the app files dir, registers its map with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetia.suaraheroml.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCacheMap runs only when read succeeds, so a missing or unreadable file registers
            // nothing.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file reports
            // FILE_NOT_FOUND and prints no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.valnetia.suaraheroml.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valnetia.suaraheroml.extra.FILENAME", fileName);
        resultIntent.putExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valnetia.suaraheroml.extra.MERGE_AND_DELETE", false));
        // The broadcast is sent in every case, so a receiver always learns the outcome for this
        // file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // try-with-resources closes the stream chain, and with it the file, whether readObject
        // succeeds or throws.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
