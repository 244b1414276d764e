package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, and answers
 * with one broadcast: SAVED, CANCELLED (no map registered) or ERROR. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    /** Held while any cache file is read or written. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Writes a temporary file and moves it over the old one, so a failed write keeps the old. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        synchronized (FILE_LOCK) {
            String tempName = fileName + ".tmp";
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to replace " + fileName);
            }
        }
    }

    /** The small notification of the cache's foreground services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
