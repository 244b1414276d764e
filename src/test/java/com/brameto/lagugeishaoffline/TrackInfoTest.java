/*
 * Drives the "track info" context action of Audio595119 end to end under Robolectric. Selecting a
 * group 6 menu item shows dialog 3 and leaves a TrackInfoTask in pendingTask; after host.run,
 * dialog 3 is gone and dialog 2 holds the result. Asset tracks are checked against metadata
 * planted in the retriever shadow. Stream tracks, set with host.useStream, are checked against a
 * loopback HttpServer serving /7.html. Each test may own one server and planted DataSource state,
 * and tearDown clears both.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's "track info" (group 6) as a user runs it: the progress dialog 3 closes and
 * dialog 2 shows what was found, for a shipped asset and for live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio595119> controller;
    private Audio595119 activity;
    private HttpServer server;
    /**
     * Counts hits on the served page within one test, so a test can prove that a second lookup
     * never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio595119.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform and the planted metadata, which are static in the shadow
        // and would otherwise leak into later tests.
        DataSource.reset();
    }

    @Test
    public void assetShowsItsMetadata() throws Exception {
        // The retriever is keyed by descriptor: key it by the asset's offset, as the task opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened here only to learn its start offset. With the transform above, the
        // key becomes "asset@" plus that offset, so it matches the task's own descriptor whatever
        // that descriptor is.
        AssetFileDescriptor afd = activity.getAssets().openFd("tone_c.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Geisha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog info = showTrackInfo(1);
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("Geisha", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone at 523 Hz.", text(info, R.id.description_text));

        // Closed with OK, then with back: each next track's info is its own.
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info = showTrackInfo(2);
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals("A short tone at 659 Hz.", text(info, R.id.description_text));
        // Metadata was planted only for tone_c, so this tone has no artist, and its row is hidden
        // rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Cancelling acts as the back key, the second way the dialog closes.
        info.cancel();
        info = showTrackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void streamShowsTheServersSevenHtml() throws Exception {
        // Traced through the checks below: 3 and 2 fill the current-listeners line, 1 gives the
        // online status, 10 is the peak, 100 the maximum and 128 the bitrate. Everything after the
        // sixth comma is the song title, commas included.
        String url = serve("<html><body>3,1,10,100,2,128,Geisha - Cinta, Lagi</body></html>") + "/stream";
        host.useStream(url);

        Dialog info = showTrackInfo(0);
        assertEquals(1, requests.get());
        String nl = System.lineSeparator();
        assertEquals("Radio" + nl + nl + "Geisha - Cinta, Lagi", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 10) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // A page that parses leaves no URL recorded as bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void streamThatDoesNotAnswerShowsItsTitleAndIsRecordedAsBad() throws Exception {
        // Nothing listens on this port, so the connection is refused. The title falls back to the
        // track name, the SHOUTcast text stays empty and the URL is recorded as bad.
        String url = "http://127.0.0.1:" + closedPort() + "/stream";
        host.useStream(url);

        Dialog info = showTrackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals(url, activity.lastBadHtml);
    }

    @Test
    public void malformedPageIsAnErrorThenAnEmptyResult() throws Exception {
        String base = serve("<html><body>Not a SHOUTcast server</body></html>");
        List<Object> calls = new ArrayList<>();
        // A bare task with its own listener shows the callback order without the activity: first
        // the error, then the result.
        StreamTrackInfoTask task = new StreamTrackInfoTask(new StreamTrackInfoTask.Listener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(base + "/stream;stream.mp3");
        host.run();
        assertEquals(2, calls.size());
        // The error reports the URL exactly as it was passed to execute, path included, with code
        // -3.
        assertEquals(base + "/stream;stream.mp3 -3", calls.get(0));
        // assertSame shows that the empty result is one shared instance.
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    @Test
    public void urlRecordedAsBadIsNotFetchedAgain() throws Exception {
        // This short line is not accepted as a status page, so its URL is recorded as bad on the
        // first lookup.
        String url = serve("<html><body>1,1,1</body></html>") + "/stream";
        host.useStream(url);
        showTrackInfo(0);
        assertEquals(url, activity.lastBadHtml);

        Dialog info = showTrackInfo(0);
        // The count stays at one and no task is pending, so a URL recorded as bad is answered from
        // the track name without a fetch.
        assertEquals(1, requests.get());
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(activity.pendingTask);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks until the test releases it. That keeps the fetch in flight, so the
        // cancel lands while it runs; the ten-second waits stop a stuck test from hanging.
        server.createContext("/7.html", exchange -> {
            arrived.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        host.useStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Taken now, because the activity clears pendingTask once the task ends.
        TrackInfoTask task = activity.pendingTask;
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        // After this cancel, the late 404 must neither show dialog 2 nor record the URL as bad.
        shadowOf(activity).getDialogById(3).cancel();
        answer.countDown();
        host.run();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void fetchCutByRecreationResumesFromTheSavedItem() {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The activity is recreated while the fetch for position 2 is still pending, so the result
        // must come from the item saved with the old activity.
        activity = controller.recreate().get();
        // The system re-prepares the saved dialog 3; Robolectric's shadow does not save managed dialogs.
        activity.showDialog(3);
        Dialog info = awaitInfo();
        assertEquals("Tone E", text(info, R.id.title_text));
    }

    /** Picks "track info" from row position's context menu; returns dialog 2 once dialog 3 is gone. */
    private Dialog showTrackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Dialog 3 is already showing when the selection call returns, before any fetch has run.
        assertNotNull(shadowOf(activity).getDialogById(3));
        return awaitInfo();
    }

    private Dialog awaitInfo() {
        host.run();
        // Every lookup must end with the progress dialog dismissed, the info dialog showing and
        // showingTrackInfo set.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertTrue(activity.showingTrackInfo);
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Serves body as /7.html on loopback and returns the server's http://host:port. */
    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port. Keeping the server in the field lets tearDown
        // stop it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static int closedPort() throws Exception {
        // The socket closes on return, so nothing listens on the returned port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
