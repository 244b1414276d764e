package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The track is stored in
 * the shared Ringtones, Notifications or Alarms folder, recorded in MediaStore with the flag of
 * its type and set as that type's default. One local broadcast reports the outcome: RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.brameto.lagugeishaoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.brameto.lagugeishaoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.brameto.lagugeishaoffline.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.brameto.lagugeishaoffline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.brameto.lagugeishaoffline.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (intent != null) ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        boolean set = false;
        if (item != null && item.isPlayable() && !item.source.isLiveStream()) {
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                Uri uri = copyToSharedStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                // no storage, no network, or no right to change the settings
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from under folder; a remote file from the audio cache when it has been
     * downloaded, otherwise from its URL. From API 29 the track is written through a new
     * MediaStore row in the type's folder; before, it is copied there and then recorded. Returns
     * the track's MediaStore uri, or null when there is no shared folder or the row is refused.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        name = name.replaceAll("[^A-Za-z0-9._ -]", "_");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        HttpURLConnection connection = null;
        String cachedPath = AudioService.getCachedPath(item);
        if (item.isLocal()) {
            in = getAssets().open(item.assetPath(folder));
        } else if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
        try {
            Uri uri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                file = (dir != null && (dir.isDirectory() || dir.mkdirs())) ? new File(dir, name) : null;
                out = (file != null) ? new FileOutputStream(file) : null;
            }
            if (out == null) {
                return null;
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return (file != null) ? record(file, values) : uri;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The new MediaStore row of file, with values and its path; null if refused. */
    private Uri record(File file, ContentValues values) {
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before keeps its old row; it is replaced so the file is listed once.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }
}
