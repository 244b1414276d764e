/*
 * Drives the playback screen against the real AudioService: setUp gives the shipped asset tracks
 * fixed durations, then a Host creates the services and the screen starts. Each tap, click or menu
 * choice is followed by host.run, so started intents, broadcasts and background work settle before
 * the assertions. idle advances the main looper clock for timed updates such as the elapsed time
 * and the pause blink. Tests read state both from the views and from the service instance the
 * screen binds to, and several restart the screen with start to check what outlives it.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The screen's playback jobs, run through the real AudioService. The shipped tracks last 1:05,
 * 2:05 and 0:30.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * Indexed in the order of the track_files array, since setUp reads DURATIONS[i] for each file;
     * 125000 ms is the 2:05 shown for the second track.
     */
    private static final int[] DURATIONS = {65000, 125000, 30000};
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio595119> controller;
    private Audio595119 activity;
    private AudioService service;
    /**
     * Filled by the create listener, so a test can raise errors on the player the service is
     * using.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() throws IOException {
        // Each asset open yields a new FileDescriptor object, so the key is built only from the
        // offset; the app's own open of the same asset then finds the media info registered below,
        // with a preparation delay of 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] files = app.getResources().getStringArray(R.array.Audio595119_track_files);
        for (int i = 0; i < files.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(files[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
            fd.close();
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        host = new Host();
        // Host hands out one instance per service class and binds the screen to that same object,
        // so assertions here read the player the screen drives.
        service = host.service(AudioService.class);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio595119.class).setup();
        activity = controller.get();
        // Delivers what setup started, such as a playlist load, until the app is at rest.
        host.run();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView creates no row views until measured and laid out; doing it on every call
        // keeps rows current, and findViewByPosition gives null for a row not laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private void click(View view) {
        view.performClick();
        // performClick runs the listener at once; host.run lets the service intents and broadcasts
        // it causes reach the screen before checks.
        host.run();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle(long millis) {
        // Runs every task posted with a delay up to the new time, which is what advances the
        // elapsed text and the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean checked(int id) {
        // A fresh menu filled by the activity's own create and prepare callbacks, so check marks
        // reflect the current modes.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 is the second track, so the total reads 2:05 and the seek bar's maximum is 125000.
        click(row(1));
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(125000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("\u25B6 Tone C", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // 3000 ms of looper time gives 0:03, and progress divided by 1000 gives 3.
        idle(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void aNewOrRecreatedScreenShowsAndPlaysTheListItsManagerHolds() {
        // No saved list: the manager expands the arrays and holds the result.
        app.startService(Audio595119_PlaylistManager.createLoadIntent(app, "Audio595119_playlist.json"));
        host.run();
        // The list the manager holds outlives this screen: the next one shows it, and recreating
        // keeps the marker on row 2.
        controller.pause().stop().destroy();
        start();
        click(row(2));
        assertTrue(service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        activity = controller.recreate().get();
        host.run();
        assertEquals("\u25B6 Tone E", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayAndMenuStopControlThePlayer() {
        click(row(0));
        idle(2000);
        click(R.id.pause);
        int pausedAt = service.getPosition();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the elapsed time toggles every 500 ms: hidden after the first half second,
        // shown after the second.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play resumes within 100 ms of the paused point, not from the start.
        assertTrue(Math.abs(service.getPosition() - pausedAt) < 100);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyThisList() {
        click(row(0));
        // From row 0 next gives Tone C; prev twice goes back to row 0 and then wraps to the last
        // row, Tone E.
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // The service moves on to another list: the buttons then move only this list's cursor.
        Playlist other = new Playlist.PlaylistExpander("other", "other")
                .addTracks(new String[]{"tone_a.ogg"}, new String[]{"Other"}, null, new String[]{"local"}).build();
        // With another list in the service, next wraps this screen's cursor from row 2 to row 0,
        // shown bold, while the other list stays at -1 and the service still reports Tone E.
        service.setPlaylist(other);
        click(R.id.next);
        TextView rowTitle = row(0).findViewById(R.id.row_title);
        assertTrue(rowTitle.getText().toString().endsWith("Tone A"));
        assertEquals(Typeface.BOLD, rowTitle.getTypeface().getStyle());
        assertEquals(-1, other.getCurrentIndex());
        assertEquals("Tone E", service.getTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(row(1));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes this a drag; 60000 ms seeks the service and the text reads 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonSwitchesAndIsKeptAcrossARestart() {
        // The indicator's colour filter is its visible on/off state; off is kept to compare after
        // switching back.
        ColorFilter off = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(off, on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));

        controller.pause().stop().destroy();
        // A new screen still shows shuffle on, so the mode outlives the screen; choosing off then
        // writes SEQUENTIAL under PLAYLIST_MODE.
        start();
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.brameto.lagugeishaoffline.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesAndIsKeptAcrossARestart() {
        ColorFilter off = ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter();
        // Each tap steps the repeat mode, off to ONE_TRACK to ALL_TRACKS and, after the restart,
        // back to off, with a toast for each.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(off, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        start();
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        menu(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheListeningToText() {
        click(row(0));
        // The share item sends the playing title, Tone A, as a plain-text ACTION_SEND.
        menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(app.getString(R.string.listening_to, "Tone A"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // A context item with id 2 and group 4 shares Tone E, the third track, not the one
        // playing.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone E"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        // With nothing played yet, the item only shows the no-current-track toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorShowsAsTheTitle() {
        click(row(2));
        // The error reaches the player created for row 2: the service stops, the title shows the
        // error text with the track name, and play shows again.
        lastPlayer.invokeErrorListener(1, -1004);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_error_playing, "Tone E"), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
