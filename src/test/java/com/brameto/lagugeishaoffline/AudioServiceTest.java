/*
 * Drives AudioService under Robolectric, where ShadowMediaPlayer gives each data source a fixed
 * duration. Action intents go straight to onStartCommand, and the main looper's clock is moved
 * forward to let tracks play out. A local receiver logs each broadcast in events as the action's
 * last word, plus ":" and the STATE or ERROR_MESSAGE extra when one is present. list() builds
 * remote playlists whose URLs are URL0, URL1 and so on, each registered as 10000 ms of media, so
 * idle(10000) plays exactly one track to its end.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL = "http://example.com/track";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        service = new Host().service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.brameto.lagugeishaoffline.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.ERROR_MESSAGE");
                }
                // The prefix "com.brameto.lagugeishaoffline.broadcast." is 40 characters long, so
                // this leaves names such as "STATE_CHANGED:Playing".
                events.add(intent.getAction().substring(40) + (extra != null ? ":" + extra : ""));
            }
        }, filter);
    }

    /** A list of remote tracks URL0, URL1, ... of 10 s each, or of the given types. */
    private Playlist list(String id, int count, String type) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = URL + i;
            titles[i] = "Track " + i;
            types[i] = type;
            // Duration 10000 ms and no preparation delay, so a track prepares at once and ends
            // after 10 s of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.brameto.lagugeishaoffline.audio.action." + action);
        intent.putExtra("com.brameto.lagugeishaoffline.extra.TRACK_INDEX", index);
        // Called directly rather than through startService; idle(0) then runs the main-thread work
        // the command posted.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs whatever comes due, which is how playback
        // position advances in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void remoteTrackStreamsFromItsUrlAndKeepsTheListCurrent() {
        Playlist playlist = list("a", 2, "remote");
        service.setPlaylist(playlist);
        assertEquals(app.getString(R.string.no_track), service.getTitle());
        assertEquals(-1, service.getDuration());
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals("Track 1", service.getTitle());
        assertEquals(10000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        idle(3000);
        assertEquals(3000, service.getPosition());
        service.seekTo(7000);
        idle(0);
        assertEquals(7000, service.getPosition());
        assertTrue(events.contains("POSITION_CHANGED"));
    }

    @Test
    public void localTrackIsOpenedUnderTheListFolder() {
        Playlist playlist = new Playlist.PlaylistExpander("l", "l")
                .addTracks(new String[]{"tone_c.ogg"}, new String[]{"C"}, null, new String[]{"local"}).build();
        // A local track is looked up under the list's folder; "missing" makes the open fail, so
        // the service stops and reports audio_error_playing with the title "C".
        playlist.folder = "missing";
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR:" + app.getString(R.string.audio_error_playing, "C"), events.get(events.size() - 1));
    }

    @Test
    public void cachedRemoteTrackPlaysFromTheCachedFile() throws IOException {
        Playlist playlist = list("a", 1, "remote");
        File file = new File(app.getFilesDir(), "cached.mp3");
        new FileOutputStream(file).close();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(URL + 0, file.getPath());
        // Registered under audio_cache.dat so the service finds URL0 cached; the file's 4000 ms
        // duration tells it apart from the 10000 ms stream. The finally block unregisters it so no
        // other test sees it.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        service.setPlaylist(playlist);
        try {
            send("PLAY", 0);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(4000, service.getDuration());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        Playlist playlist = list("a", 2, "remote");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        idle(10000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(service.hasTrack());
    }

    @Test
    public void repeatOneTrackReplaysItAndRepeatAllWraps() {
        Playlist playlist = list("a", 2, "stream");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        idle(10000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(10000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        Playlist playlist = list("a", 5, "remote");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A HashSet add fails on a repeat, so the loop proves each of the 5 indices plays once
        // before the service stops.
        playlist.shuffle();
        service.setPlaylist(playlist);
        send("NEXT", 0);
        HashSet<Integer> played = new HashSet<>();
        while (service.isPlaying()) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            idle(10000);
        }
        assertEquals(5, played.size());
    }

    @Test
    public void badTrackIndexReportsAnErrorAndStops() {
        service.setPlaylist(list("a", 2, "remote"));
        send("PLAY", 0);
        send("PLAY", 7);
        assertTrue(service.isStopped());
        // Index 7 does not exist in a two-track list; the message shows 8, the index plus one.
        assertEquals("ERROR:" + app.getString(R.string.audio_error_no_such_track, 8), events.get(events.size() - 1));
    }

    @Test
    public void playForAnotherListLoadsItAndPlaysOnceLoaded() throws InterruptedException {
        service.setPlaylist(list("a", 1, "remote"));
        Intent load = new Intent("load", null, app, Audio595119_PlaylistManager.class);
        Intent play = new Intent("com.brameto.lagugeishaoffline.audio.action.PLAY");
        play.putExtra("com.brameto.lagugeishaoffline.extra.TRACK_INDEX", 2);
        play.putExtra("com.brameto.lagugeishaoffline.extra.PLAYLIST_ID", "b");
        play.putExtra("com.brameto.lagugeishaoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        final Playlist other = list("c", 3, "remote");
        final Playlist loaded = list("b", 3, "remote");
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(loaded);
        });
        worker.start();
        worker.join();
        idle(0);
        assertEquals(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
