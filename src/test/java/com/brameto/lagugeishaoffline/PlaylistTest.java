/*
 * Exercises Playlist, its PlaylistExpander and PlaylistLoader, and AudioItem under Robolectric.
 * Tracks come either from generated arrays (list) or from the app's resource arrays (appList).
 * Podcast entries are expanded against a local HTTP server that serve starts and stopServer stops
 * after each test. The arrived latch tells a test that the handler has been entered, and an
 * optional gate latch holds the response back, which is how the cancel test keeps build blocked in
 * the middle of a fetch. The remaining tests cover navigation under repeat and shuffle modes,
 * index bounds, comparisons, parcel round trips, and JSON save and load.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used for the resource arrays and as the private file store for
     * the loader tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call serve; a second serve call in one test would overwrite
     * it, leaving the first server unstopped.
     */
    private HttpServer server;
    /**
     * Holds one count, and the handler counts it down on every request, so an await on it returns
     * once the first request has reached the server.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Most tests never start a server, so there is nothing to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds size tracks named t0.ogg, t1.ogg and so on, for example t0.ogg to t2.ogg for list(3).
     * The same array serves as files, titles and descriptions, and the types array holds only
     * nulls.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
        }
        return new Playlist.PlaylistExpander("id", "title").addTracks(files, files, files, new String[size]).build();
    }

    private Playlist appList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio595119/playlist_0";
        return expander.withResources(context, R.array.Audio595119_track_files, R.array.Audio595119_track_titles,
                R.array.Audio595119_track_descriptions, R.array.Audio595119_track_types).build();
    }

    /** Serves body at /feed.xml (a 404 elsewhere); waits on gate first when one is given. */
    private String serve(String body, CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port; the URL returned at the end uses the port that
        // was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context is registered at the root, so every path reaches this handler and anything
        // other than /feed.xml gets a 404.
        server.createContext("/", exchange -> {
            // This counts down before the gate wait, so the test learns that the request arrived
            // while the response is still held back.
            arrived.countDown();
            try {
                if (gate != null) {
                    // The wait is bounded at 10 seconds, so a gate that is never opened cannot
                    // hang the server. An interruption simply lets the response go out.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/feed.xml");
            // A length of -1 tells HttpServer that no response body follows, which is what the 404
            // case sends.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            // A failed write is swallowed so that it does not surface on the server's thread.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(bytes);
                }
            } catch (IOException ignored) {
            }
        });
        // With a null executor, handlers run on the thread that start() creates, so a handler
        // blocked on the gate holds up any later request.
        server.setExecutor(null);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void screenListIsBuiltFromTheAppArrays() {
        Playlist playlist = appList();
        // The app's arrays describe three tracks, and the first one is the local tone_a.ogg.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("tone_a.ogg", first.url);
        assertTrue(first.isLocal() && first.isPlayable() && !first.isShareable());
        // Two separate builds of the same arrays count as the same playlist, yet isSameAs still
        // reports false for them.
        assertTrue(playlist.isSamePlaylist(appList()));
        assertFalse(playlist.isSameAs(appList()));
        // The app's own arrays are reported as not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio595119_track_types, R.array.Audio595119_track_files));
    }

    @Test
    public void podcastEntryIsExpandedFromItsFeed() throws IOException {
        // The feed has three items: the first has an enclosure and a CDATA description, the second
        // has no enclosure, and the third has an enclosure but no description.
        String base = serve("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>One</title><description><![CDATA[First <b>ep</b>]]></description>"
                + "<enclosure url=\"http://example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://example.com/2.mp3\"/></item>"
                + "</channel></rss>", null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed-id", "Feed");
        // Three entries go in: a local file, a podcast feed and a live stream. The expected size
        // of 4 is 1 local track plus 2 episodes that have enclosures, plus the stream; the item
        // without audio is dropped.
        Playlist playlist = expander.addTracks(new String[]{"a.ogg", base + "/feed.xml", "http://s/live"},
                new String[]{"A", "", "Live"}, new String[]{"", "", ""},
                new String[]{"local", "podcast", "stream"}).build();

        assertEquals("feed-id", playlist.id);
        assertEquals(4, playlist.size());
        AudioItem one = playlist.getItem(1);
        assertEquals("http://example.com/1.mp3", one.url);
        assertEquals("One", one.title);
        // The CDATA markup is kept as literal text.
        assertEquals("First <b>ep</b>", one.description);
        assertTrue(one.isShareable() && !one.source.isLiveStream());
        assertEquals("Two", playlist.getItem(2).title);
        // The stream entry ends up at index 3, after the two episodes inserted in its feed's
        // place.
        assertTrue(playlist.getItem(3).source.isLiveStream());

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("x", "x");
        // gone.xml gets a 404 from the server, so build returns null. Null title and description
        // arrays are accepted, and the failure is not reported as a cancellation.
        assertNull(missing.addTracks(new String[]{base + "/gone.xml"}, null, null, new String[]{"podcast"}).build());
        assertFalse(missing.isCancelled());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String base = serve("<rss><channel><item><enclosure url=\"http://h/1.mp3\"/></item></channel></rss>", gate);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "x");
        expander.addTracks(new String[]{base + "/feed.xml"}, null, null, new String[]{"podcast"});
        // The slot is seeded with a non-null list, so the later assertNull proves that build
        // itself returned null.
        Playlist[] result = {list(1)};
        Thread worker = new Thread(() -> result[0] = expander.build());
        // The expander reports pending work before build has started.
        assertTrue(expander.isPending());
        worker.start();
        // Waiting here guarantees that build is blocked on the feed request when cancel is called.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        expander.cancel();
        // The gate opens only after cancel, so the held response can finish and the worker can
        // return.
        gate.countDown();
        // The join is bounded so a build that ignores the cancel fails the isAlive check instead
        // of hanging the test.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertNull(result[0]);
        assertTrue(expander.isCancelled());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list(3);
        // Under the default modes, the first automatic advance of a fresh list gives 0. From index
        // 2 of 3, an automatic advance gives -1 and leaves the index at 2. A manual advance wraps
        // to 0, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.advance(Playlist.Advance.AUTOMATIC));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an automatic advance from 0 is expected to give 0 here. With ONE_TRACK,
        // an automatic advance stays on the track while a manual one moves on to 1.
        assertEquals(0, playlist.advance(Playlist.Advance.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.advance(Playlist.Advance.MANUAL));

        // An empty list has nothing to advance to and gives -1.
        assertEquals(-1, list(0).advance(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryRowOnceWithoutMovingRows() {
        Playlist playlist = list(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        int[] order = new int[8];
        Set<Integer> seen = new HashSet<>();
        // Eight automatic advances over 8 rows must give 8 distinct indexes.
        for (int i = 0; i < 8; i++) {
            order[i] = playlist.advance(Playlist.Advance.AUTOMATIC);
            seen.add(order[i]);
        }
        assertEquals(8, seen.size());
        // Under ALL_TRACKS, the ninth advance repeats the first shuffled index, and previous then
        // steps back to the last one. Row 3 still holds t3.ogg, so shuffling does not move rows.
        assertEquals(order[0], playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(order[7], playlist.previous());
        assertEquals("t3.ogg", playlist.getUrl(3));
    }

    @Test
    public void badIndexesGiveNothing() {
        Playlist playlist = list(2);
        // For list(2), only indexes 0 and 1 are valid; anything else gives null or false.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getUrl(5));
        assertFalse(playlist.isPlayable(-1));
        playlist.setCurrentIndex(7);
        // An out-of-range index is not stored, and the current index reads -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void sameListAndSameTracks() {
        Playlist playlist = list(2);
        assertFalse(playlist.isSamePlaylist(null));
        // A playlist with a different id is not the same playlist.
        assertFalse(playlist.isSamePlaylist(new Playlist.PlaylistExpander("other", "t").build()));
        assertTrue(playlist.hasSameTracks(list(2)));
        assertFalse(playlist.hasSameTracks(list(3)));
        assertEquals(1, playlist.indexOfUrl("t1.ogg"));
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        // An item with the same URL but taken from another list is not found.
        assertEquals(-1, playlist.indexOf(list(2).getItem(1)));
    }

    @Test
    public void audioItemSurvivesBundleAndIntent() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.Source.REMOTE);
        item.album = "Al";
        item.year = "1999";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Intent intent = new Intent().putExtra("item", item);

        Parcel parcel = Parcel.obtain();
        // The bundle and the intent are written into one parcel and must be read back in that same
        // order.
        bundle.writeToParcel(parcel, 0);
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // AudioItem's class loader is needed to unparcel the custom Parcelable from both the
        // bundle and the intent extras.
        Bundle bundleCopy = parcel.readBundle(AudioItem.class.getClassLoader());
        Intent intentCopy = Intent.CREATOR.createFromParcel(parcel);
        intentCopy.setExtrasClassLoader(AudioItem.class.getClassLoader());
        parcel.recycle();

        for (AudioItem copy : new AudioItem[]{bundleCopy.getParcelable("item"), intentCopy.getParcelableExtra("item")}) {
            assertNotSame(item, copy);
            assertTrue(AudioItem.isSameItem(item, copy));
            // artist was never set, so it comes back as null and prints as "null".
            assertEquals("T D Al null 1999", copy.title + " " + copy.description + " " + copy.album + " "
                    + copy.artist + " " + copy.year);
        }
        assertFalse(AudioItem.isSameItem(item, null));
    }

    @Test
    public void loaderRoundTripKeepsEveryField() throws IOException {
        Playlist playlist = appList();
        playlist.folder = "tracks";
        playlist.author = "Au";
        playlist.imageUri = "http://h/i.png";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Ar";
        long before = System.currentTimeMillis();
        // The playlist is saved as p.json in the app's private files, and the timestamp bounds
        // bracket the save.
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist copy = loader.createPlaylist(context);
        // The loader's timestamp must fall between the moment before the save and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(copy.isSamePlaylist(playlist) && copy.hasSameTracks(playlist));
        assertEquals("tracks Au http://h/i.png", copy.folder + " " + copy.author + " " + copy.imageUri);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
        assertEquals(2, copy.getCurrentIndex());
        AudioItem item = copy.getItem(1);
        assertEquals("Ar", item.artist);
        assertTrue(AudioItem.isSameItem(playlist.getItem(1), item));
    }

    @Test
    public void loaderReportsMissingBadAndCancelledFiles() throws IOException {
        try {
            // A file that does not exist raises FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The truncated JSON makes load throw an IOException and leaves the loader in its
            // failed state.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED beforehand, loading the same bad file raises no
        // exception and creates no playlist.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(context, "bad.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(context));
    }
}
