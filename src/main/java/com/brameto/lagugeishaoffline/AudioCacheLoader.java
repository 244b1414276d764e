/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent turns the
 * FILENAME extra into a map through read() and sends one local broadcast whose action ends in the
 * result word. read() is static so AudioCacheUpdater can load a file directly, and it takes the
 * same lock as AudioCacheSaver's writes.
 */
package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and then broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
        // A null or empty FILENAME skips reading and is answered with ERROR.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is told apart
                // from an unreadable one.
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // For example, a successful load sends the action ending in ".broadcast.LOADED".
        Intent answer = new Intent("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
        // Echoed so the receiver knows what to do with the loaded map; false when the request
        // lacks it.
        answer.putExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Held so a file is not read while AudioCacheSaver is replacing it.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // The saved file holds no limit, so the loaded map always gets the current default
                // cache size.
                return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
            } finally {
                in.close();
            }
        }
    }
}
