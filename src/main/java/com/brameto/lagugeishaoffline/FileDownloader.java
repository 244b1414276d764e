/*
 * Requests pass through two threads: onStartCommand runs on the main thread and records each
 * download URI in pending, or for a cancel marks the URI in cancelled and may disconnect the
 * running connection. onHandleIntent runs on the service's worker thread and hands one request at
 * a time to download. The two sides share pending, cancelled, runningUri and runningConnection;
 * the last two are volatile so the main thread sees the current transfer. A cancel only counts
 * while its URI is still pending, so it has to arrive after the request and before that request's
 * handling ends.
 */
package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI with an HTTP GET into the temp path of TO_PATH and then moves it to TO_PATH,
 * one request at a time. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES and TOTAL_BYTES, 0
 * when unknown) and exactly one of DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying
 * the request's extras. The CANCEL action (FROM_URI) is handled at once on the main thread, so it
 * stops the running download or drops a queued one.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.brameto.lagugeishaoffline.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.brameto.lagugeishaoffline.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** URIs of the downloads not finished yet, one entry a request. */
    private final List<String> pending = Collections.synchronizedList(new ArrayList<String>());
    /**
     * URIs whose download should stop. download checks this before it starts, after every read and
     * after a failed transfer. onHandleIntent clears an entry once no request for that URI is
     * pending.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a URI that is not pending is ignored. Otherwise it would stay in
                // cancelled and cancel the next request for that URI, because only
                // onHandleIntent's finally clears entries.
                if (uri != null && pending.contains(uri)) {
                    cancelled.add(uri);
                    HttpURLConnection connection = runningConnection;
                    if (uri.equals(runningUri) && connection != null) {
                        // Off the main thread: closing can wait for a read in progress.
                        new Thread(connection::disconnect).start();
                    }
                }
            } else {
                // A request without FROM_URI adds null here; download then answers ERROR, and the
                // finally removes the null again.
                pending.add(uri);
            }
        }
        // A cancel is queued too, and ignored there, so the service stops when its queue empties.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, uri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            // Cleared here so that a later cancel does not disconnect a connection that has
            // already finished.
            runningUri = null;
            runningConnection = null;
            pending.remove(uri);
            // Two requests for the same URI are two entries in pending. Removing one keeps the
            // cancel mark while the other is still queued, so that request ends as CANCELLED too.
            if (!pending.contains(uri)) {
                cancelled.remove(uri);
            }
        }
    }

    private void download(Intent request, String uri, String toPath) {
        // A cancel that came while this request was queued answers CANCELLED before any network or
        // file work.
        if (cancelled.contains(uri)) {
            answer(request, "CANCELLED", null);
            return;
        }
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            answer(request, "ERROR", getString(R.string.download_failed, String.valueOf(uri)));
            return;
        }
        File target = new File(toPath);
        // length() is 0 for a file that does not exist, so a missing or empty target is always
        // downloaded.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.length() > 0) {
            // A complete file is only ever moved into place, so it is the whole download.
            answer(request, "DOWNLOADED", null);
            return;
        }
        File temp = new File(AudioCacheMap.toTempPath(toPath));
        HttpURLConnection connection = null;
        // runningUri is set before the connection exists. A cancel during opening only marks
        // cancelled, and the read loop or the catch then reports it.
        runningUri = uri;
        try {
            answer(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            runningConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx code: 206 / 100 is 2, while 304 / 100 is 3 and is
            // reported as an error.
            if (code / 100 != 2) {
                answer(request, "ERROR", getString(R.string.download_failed_http, uri, code));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                answer(request, "ERROR", getString(R.string.download_failed_type, uri, type));
                return;
            }
            // getContentLength gives -1 for an unknown length, which max turns into 0. A total of
            // 0 therefore skips both the final-progress trigger and the length check after the
            // loop.
            long total = Math.max(connection.getContentLength(), 0);
            File folder = temp.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check comes after the read but before the write, so the bytes of that
                    // read are dropped.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first read always sends progress. Example:
                    // with total 1000, a read that reaches byte 1000 100 ms after the last update
                    // still sends 1000 of 1000.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || bytes == total) {
                        lastProgress = now;
                        Intent progress = message(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(uri)) {
                temp.delete();
                answer(request, "CANCELLED", null);
            } else if (total > 0 && bytes != total) {
                temp.delete();
                answer(request, "ERROR", getString(R.string.download_failed, uri));
            } else if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                answer(request, "ERROR", getString(R.string.download_failed, uri));
            } else {
                answer(request, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            if (cancelled.contains(uri)) {
                answer(request, "CANCELLED", null);
            } else {
                answer(request, "ERROR", getString(R.string.download_failed, uri));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when the media type (without parameters) is listed, or its "type/*" is. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        String anySubtype = type.substring(0, type.indexOf('/') + 1) + "*";
        for (String listed : unacceptable) {
            String t = listed.toLowerCase(Locale.US);
            if (t.equals(type) || t.equals(anySubtype)) {
                return true;
            }
        }
        return false;
    }

    private Intent message(Intent request, String what) {
        Intent intent = new Intent("com.brameto.lagugeishaoffline.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes into the broadcast, so receivers can match a reply to
        // its FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void answer(Intent request, String what, String errorMessage) {
        Intent intent = message(request, what);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
