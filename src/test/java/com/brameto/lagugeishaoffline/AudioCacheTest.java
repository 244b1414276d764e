/*
 * Exercises AudioCacheService against a loopback HttpServer that answers every path with SIZE zero
 * bytes sent in two halves: typed as HTML for paths starting with /page and as audio/mpeg
 * otherwise, with a /slow download cancelled between the halves. A local broadcast receiver turns
 * each service broadcast into an "ACTION subject" string in events. On each PROGRESS broadcast it
 * records the notification's text and counts in progress instead. requests logs every path served
 * together with its Accept header. setUp makes audio_cache.dat the current file and then clears
 * events, so each test sees only the broadcasts of its own steps.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the extra keys on the service's intents; the receiver appends FROM_URI, FILENAME,
     * FILE or ERROR_MESSAGE to it.
     */
    private static final String EXTRA = "com.brameto.lagugeishaoffline.extra.";
    /**
     * Declared Content-Length, written as two halves of 20000 bytes, so a complete download is
     * 40000 bytes on disk.
     */
    private static final int SIZE = 40000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Synchronized because the server's pool threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One entry per PROGRESS broadcast, as "text done/max", for example "name.mp3 40000/40000"
     * once a file is complete.
     */
    private final List<String> progress = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests on separate threads, so a /slow handler busy cancelling
        // does not hold up another download's request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced before any body, so a client cut off after the first
            // half sees a short body rather than a complete file.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                // Flushed so the client has already received part of the file when the cancel
                // arrives.
                out.flush();
                if (path.startsWith("/slow")) {
                    // The screen cancels while the body is under way.
                    cache.cancelDownload(url(path));
                    for (Intent intent : shadowOf(app).getAllStartedServices()) {
                        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                            host.service(FileDownloader.class).onStartCommand(intent, 0, 1000);
                        }
                    }
                }
                // If the downloader has already closed the connection, this write throws and the
                // catch below swallows it.
                out.write(new byte[SIZE / 2]);
            } catch (IOException e) {
                // the downloader hung up
            }
        });
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "CANCELLED"}) {
            filter.addAction("com.brameto.lagugeishaoffline.AudioCache.broadcast." + name);
        }
        filter.addAction("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.PROGRESS");
        // An intent only matches when all its categories are in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so
                // "com.brameto.lagugeishaoffline.AudioCache.broadcast.DOWNLOADED" becomes
                // "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // The service's receiver came first and has updated the notification.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progress.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    return;
                }
                // The subject is the first of FROM_URI, FILENAME and FILE that is present; a
                // download event names its URL and a save or load names its file.
                String subject = intent.getStringExtra(EXTRA + "FROM_URI");
                if (subject == null) {
                    subject = intent.getStringExtra(EXTRA + "FILENAME");
                }
                if (subject == null) {
                    subject = intent.getStringExtra(EXTRA + "FILE");
                }
                if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                    // An error adds its message after a space, giving "ERROR <url> <message>".
                    subject += " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                events.add(action + " " + subject);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Setting the current file and running the host saves and loads audio_cache.dat; clearing
        // events drops those broadcasts so tests start empty.
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Setting the class routes the action intent to AudioCacheService.
        app.startService(intent.setClass(app, AudioCacheService.class));
        host.run();
    }

    private void download(String path) {
        // startDownload must report that it accepted the URL before the host runs the download.
        assertTrue(cache.startDownload(url(path), false, false, null));
        host.run();
    }

    @Test
    public void downloadIntentStoresTheFileShowsProgressThenPlays() {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent("com.brameto.lagugeishaoffline.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        String path = cache.getItemPath(url("/a.mp3"));
        assertEquals(SIZE, new File(path).length());
        assertFalse(new File(cache.getItemTempPath(url("/a.mp3"))).exists());
        assertTrue(cache.isItemCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url("/a.mp3")).status);
        assertEquals(Collections.singletonList("/a.mp3 audio/*"), requests);
        assertEquals("DOWNLOADED " + url("/a.mp3"), events.get(0));
        assertTrue(events.contains("SAVED audio_cache.dat"));
        assertEquals(new File(path).getName() + " " + SIZE + "/" + SIZE, progress.get(progress.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void deleteIntentRemovesTheFileAndKeepsTheRecord() {
        download("/a.mp3");
        String path = cache.getItemPath(url("/a.mp3"));
        events.clear();
        start(new Intent("com.brameto.lagugeishaoffline.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        assertEquals(Collections.singletonList("DELETED " + url("/a.mp3")), events);
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(url("/a.mp3")).status);
    }

    @Test
    public void saveAndLoadIntentsRoundTripTheMap() {
        download("/a.mp3");
        start(new Intent("com.brameto.lagugeishaoffline.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.dat"));
        assertTrue(events.contains("SAVED copy.dat"));
        AudioCacheMap saved = AudioCacheService.getCacheMap("copy.dat");
        AudioCacheService.registerCacheMap("copy.dat", null);
        start(new Intent("com.brameto.lagugeishaoffline.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.dat"));
        assertTrue(events.contains("LOADED copy.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        assertTrue(loaded != saved && loaded.isItemCached(url("/a.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(url("/a.mp3")));
    }

    @Test
    public void switchingFilesMidDownloadRecordsItInTheFileItStartedIn() throws IOException {
        assertTrue(cache.startDownload(url("/a.mp3"), false, false, null));
        cache.setCurrentFile("other.dat");
        host.run();
        assertFalse(cache.hasItem(url("/a.mp3")));
        assertTrue(events.contains("DOWNLOADED " + url("/a.mp3")));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isItemCached(url("/a.mp3")));
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(cache.isItemCached(url("/a.mp3")));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyOnceItVanishedOrWhenOverwritten() {
        download("/a.mp3");
        download("/a.mp3");
        assertEquals("ALREADY_IN_CACHE " + url("/a.mp3"), events.get(events.size() - 1));
        assertEquals(1, requests.size());
        assertTrue(new File(cache.getItemPath(url("/a.mp3"))).delete());
        assertFalse(cache.isItemCached(url("/a.mp3")));
        download("/a.mp3");
        assertEquals(2, requests.size());
        assertTrue(cache.isItemCached(url("/a.mp3")));
        // The answer from the cache raised no count, so the download's end leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.startDownload(url("/a.mp3"), true, false, null));
        host.run();
        assertEquals(3, requests.size());
    }

    @Test
    public void anHtmlAnswerIsAnError() {
        download("/page.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url("/page.mp3")).status);
        assertEquals("ERROR " + url("/page.mp3") + " "
                + app.getString(R.string.download_failed_type, url("/page.mp3"), "text/html; charset=utf-8"),
                events.get(0));
        assertFalse(new File(cache.getItemPath(url("/page.mp3"))).exists());
        assertFalse(new File(cache.getItemTempPath(url("/page.mp3"))).exists());
        assertFalse(cache.isItemCached(url("/page.mp3")));
    }

    @Test
    public void cancelStopsOnlyThatDownload() {
        cache.startDownload(url("/slow.mp3"), false, false, null);
        cache.startDownload(url("/b.mp3"), false, false, null);
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url("/slow.mp3")).status);
        assertFalse(new File(cache.getItemPath(url("/slow.mp3"))).exists());
        assertFalse(new File(cache.getItemTempPath(url("/slow.mp3"))).exists());
        assertEquals(1, Collections.frequency(events, "CANCELLED " + url("/slow.mp3")));
        assertTrue(cache.isItemCached(url("/b.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsTheOldFileIntoTheCurrentOne() throws IOException {
        download("/a.mp3");
        File old = new File(cache.getCacheDirectory(), "old.mp3");
        assertTrue(old.createNewFile());
        AudioCacheMap oldMap = new AudioCacheMap(10, null);
        oldMap.setDownloaded("http://old/x.mp3", old.getPath());
        oldMap.setStatus(url("/a.mp3"), CacheItem.CacheStatus.ERROR);
        // The current map holds x.mp3 only as QUEUED, while the old map has it stored; the reverse
        // holds for /a.mp3, which the old map marks ERROR.
        cache.setItemStatus("http://old/x.mp3", CacheItem.CacheStatus.QUEUED);
        AudioCacheSaver.write(app, "Audio595119_cache.dat", oldMap);
        cache.mergeAndDelete("Audio595119_cache.dat");
        host.run();
        assertTrue(events.contains("LOADED Audio595119_cache.dat"));
        // A stored download is kept over a record that is not stored, whichever file holds it.
        assertTrue(cache.isItemCached("http://old/x.mp3"));
        assertTrue(cache.isItemCached(url("/a.mp3")));
        // After the merge the old file is deleted and its map unregistered.
        assertFalse(app.getFileStreamPath("Audio595119_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("Audio595119_cache.dat"));
        cache.mergeAndDelete("Audio595119_cache.dat");
        // With the file gone, a second mergeAndDelete starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        // The read of audio_cache.dat that follows shows the SAVE_CACHE intent without a FILENAME
        // wrote the merged record there.
        start(new Intent("com.brameto.lagugeishaoffline.AudioCache.action.SAVE_CACHE"));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isItemCached("http://old/x.mp3"));
    }
}
