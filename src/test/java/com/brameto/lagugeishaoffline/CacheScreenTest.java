/*
 * Runs the Audio595119 screen with AudioCacheService and AudioService objects from Host, against a
 * loopback server that sends every path as 40000 bytes of audio/mpeg in two halves. setUp saves
 * the remote list to Audio595119_playlist.json and loads it through Audio595119_PlaylistManager,
 * so the service holds the screen's list when each test begins. Every track is registered as 60000
 * ms of media, both under its URL and under its cache path. pick() hands the activity a
 * context-menu item with a group and a row, and menu() also runs the host. With cancelWhileSending
 * set, the server picks group 13 for row 2 between the halves and delivers the resulting cancel
 * intent to FileDownloader.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The screen's cache jobs (context-menu groups 11, 12, 13, 18, 19 and CacheSyncTask) on a list of
 * remote tracks served on loopback: rows 0-2 are files a, b, c, row 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private static final int SIZE = 40000;
    private static final String LIST = "Audio595119_playlist.json";
    /** The screen's list id: owner + "/" + name, as onCreate builds it. */
    private static final String ID = Audio595119.class.getName() + "/Audio595119/playlist_0";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the test thread sets it and a server thread reads it.
     */
    private volatile boolean cancelWhileSending;
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private AudioService service;
    private ActivityController<Audio595119> controller;
    private Audio595119 activity;
    private Playlist remote;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (cancelWhileSending) {
                    // The main thread is inside host.run(): the user's cancel comes from here.
                    pick(13, 2);
                    for (Intent intent : shadowOf(app).getAllStartedServices()) {
                        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                            host.service(FileDownloader.class).onStartCommand(intent, 0, 1000);
                        }
                    }
                }
                out.write(new byte[SIZE / 2]);
            } catch (IOException e) {
                // the downloader hung up
            }
        });
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio595119.class).setup();
        activity = controller.get();
        host.run();
        for (String path : new String[]{"/a.mp3", "/b.mp3", "/c.mp3"}) {
            // streamed from the URL or played from the cached file
            for (String source : new String[]{url(path), cache.getItemPath(url(path))}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        // Saved and loaded as the program does: PLAYLIST_LOADED swaps it in and hands it over.
        remote = new Playlist.PlaylistExpander(ID, "Remote")
                .addTracks(new String[]{url("/a.mp3"), url("/b.mp3"), url("/c.mp3"), url("/live")},
                        new String[]{"A", "B", "C", "Live"}, null, new String[]{"remote", "remote", "remote", "stream"})
                .build();
        new Playlist.PlaylistLoader(remote).save(app, LIST);
        // The load intent goes through the list manager, and the assert below checks that the
        // service took the loaded list.
        app.startService(Audio595119_PlaylistManager.createLoadIntent(app, LIST));
        host.run();
        assertEquals(url("/a.mp3"), service.getPlaylist().getUrl(0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void pick(int group, int row) {
        // The item's id carries the row and its group id the job, matching pick(group, row).
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void menu(int group, int row) {
        pick(group, row);
        host.run();
    }

    private CacheItem record(String path) {
        return cache.getItem(url(path));
    }

    /** Stops and starts the screen: binding the cache service again runs a new CacheSyncTask. */
    private void restart() {
        controller.pause().stop().restart().resume();
        host.run();
    }

    /** The service moves on to another list. */
    private void playOtherList() {
        // A one-track local list with a different id, so the service no longer holds the screen's
        // list.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "other")
                .addTracks(new String[]{"tone_a.ogg"}, null, null, new String[]{"local"}).build());
    }

    private void playRow(int row) {
        activity.onItemClick(row);
        host.run();
        // Five seconds of looper time leave the position at about 5000, which the rewind tests
        // rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        menu(11, 0);
        assertTrue(cache.isItemCached(url("/a.mp3")));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(url("/a.mp3"), service.getCurrentItem().url);
        assertEquals("A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void downloadThenPlayLoadsTheScreensListWhenTheServiceHoldsAnother() {
        playOtherList();
        menu(11, 1);
        assertEquals(ID, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(url("/b.mp3"), service.getCurrentItem().url);
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadStoresTheTrackAndSkipsALiveStream() {
        menu(12, 1);
        assertEquals(SIZE, new File(cache.getItemPath(url("/b.mp3"))).length());
        assertTrue(cache.isItemCached(url("/b.mp3")));
        assertFalse(service.isPlaying());
        menu(12, 3);
        assertEquals(Collections.singletonList("/b.mp3"), requests);
        assertFalse(cache.hasItem(url("/live")));
    }

    @Test
    public void cancelStopsARunningDownload() {
        cancelWhileSending = true;
        menu(12, 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, record("/c.mp3").status);
        assertFalse(cache.isItemCached(url("/c.mp3")));
        assertFalse(new File(cache.getItemPath(url("/c.mp3"))).exists());
    }

    @Test
    public void rewindSeeksTheServiceToZeroAndResetsTheStoredProgress() {
        playRow(0);
        cache.setItemProgress(url("/a.mp3"), 5000);
        menu(18, 0);
        assertTrue(service.getPosition() < 500);
        assertEquals(0, record("/a.mp3").progress);
    }

    @Test
    public void rewindForAListTheServiceIsNotOnOnlyResetsTheStoredProgress() {
        playRow(0);
        playOtherList();
        cache.setItemProgress(url("/b.mp3"), 7000);
        menu(18, 1);
        assertEquals(0, record("/b.mp3").progress);
        assertTrue(service.getPosition() >= 5000);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        menu(12, 0);
        File file = new File(cache.getItemPath(url("/a.mp3")));
        assertTrue(file.exists());
        menu(19, 0);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url("/a.mp3")));
    }

    @Test
    public void cacheSyncReconcilesRecordsWithFilesAndThePlayer() {
        menu(12, 0);
        menu(12, 1);
        assertTrue(new File(cache.getItemPath(url("/a.mp3"))).delete());
        cache.setItemSaved(url("/b.mp3"), false);
        cache.setItemStatus(url("/c.mp3"), CacheItem.CacheStatus.QUEUED);
        cache.setItemStatus(url("/live"), CacheItem.CacheStatus.PLAYING);
        restart();
        assertFalse(record("/a.mp3").saved);
        assertTrue(record("/b.mp3").saved);
        assertTrue(cache.isItemCached(url("/c.mp3")));
        assertEquals(CacheItem.CacheStatus.STOPPED, record("/live").status);
    }

    @Test
    public void cacheSyncReconcilesTheRecordsOfAnEarlierProcessOnTheFirstStart() {
        menu(12, 0);
        menu(12, 1);
        cache.setItemSaved(url("/a.mp3"), false);
        assertTrue(new File(cache.getItemPath(url("/b.mp3"))).delete());
        menu(12, 2); // the download's end writes audio_cache.dat
        controller.pause().stop().destroy();
        // A new process, whose screen takes the list its manager holds.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        Audio595119_PlaylistManager.setCurrentPlaylist(remote);
        Robolectric.buildActivity(Audio595119.class).setup();
        host.run();
        assertTrue(record("/a.mp3").saved);
        assertFalse(record("/b.mp3").saved);
    }

    @Test
    public void cacheSyncResetsADownloadWhoseFileIsGoneAndFollowsTheCurrentItem() {
        menu(12, 0);
        cache.setItemSaved(url("/a.mp3"), false);
        assertTrue(new File(cache.getItemPath(url("/a.mp3"))).delete());
        playRow(1);
        restart();
        assertEquals(CacheItem.CacheStatus.NONE, record("/a.mp3").status);
        assertEquals(CacheItem.CacheStatus.STREAMING, record("/b.mp3").status);
        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        host.run();
        assertTrue(service.isPaused());
        restart();
        assertEquals(CacheItem.CacheStatus.PAUSED, record("/b.mp3").status);
    }

    @Test
    public void cacheSyncStartsAQueuedItemOnlyWithANetworkAndNeverALiveStream() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cache.setItemStatus(url("/c.mp3"), CacheItem.CacheStatus.QUEUED);
        cache.setItemStatus(url("/live"), CacheItem.CacheStatus.QUEUED);
        restart();
        assertTrue(requests.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        restart();
        assertEquals(Collections.singletonList("/c.mp3"), requests);
        assertEquals(CacheItem.CacheStatus.QUEUED, record("/live").status);
    }
}
