package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * stored at PATH in the file AUDIO_CACHE_FILENAME (its registered map, else the file itself) and
 * saves the file. Answers SAVED, CANCELLED (nothing to record) or ERROR, each with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.PATH");
        String result = "CANCELLED";
        if ("com.brameto.lagugeishaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && isSet(fileName) && isSet(key) && isSet(path)) {
            result = "ERROR";
            if (new File(path).exists()) {
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                    if (map == null) {
                        try {
                            map = AudioCacheLoader.read(this, fileName);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        }
                    }
                    map.setDownloaded(key, path);
                    AudioCacheSaver.write(this, fileName, map);
                    result = "SAVED";
                } catch (IOException | RuntimeException e) {
                    result = "ERROR";
                }
            }
        }
        Intent answer = new Intent("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static boolean isSet(String s) {
        return s != null && s.length() > 0;
    }
}
