/*
 * Checks the three playlist managers, each an IntentService, by starting them through a Host and
 * recording the local broadcasts they send. The Manager holder carries each manager's class,
 * action prefix and static accessors, so roundTrip runs one sequence on all three: load a missing
 * file, fail on an empty name, expand and save, load back, age the file to stale, and cancel.
 * handle runs the Host to rest before and after each start so its list holds only that intent's
 * broadcasts, and expect checks the last one and readStatus against the wanted status.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.*;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Starts each playlist manager through the Host and collects the local broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all three managers; actions and broadcasts carry a per-manager
     * prefix instead.
     */
    private static final String EXTRA = "com.brameto.lagugeishaoffline.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    /** A manager's service class, action prefix and static members. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends IntentService> type, String name, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            // Actions are prefix plus "action." and broadcasts prefix plus "broadcast.", as the
            // helpers below build them.
            this.prefix = "com.brameto.lagugeishaoffline." + name + ".PlaylistManager.";
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
            this.loadIntent = loadIntent;
        }
    }

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Manager manager;
    private Host host;

    @Before
    public void listen() {
        // Host must come first: its constructor clears the LocalBroadcastManager instance, so a
        // receiver registered earlier would sit on a discarded instance and hear nothing.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying the default category matches only if the filter lists it; one
        // receiver takes every broadcast of all three managers.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"Audio595119", "Audioplayer_1593627642_37eda3f035",
                "Audioplayer_1593627877_4cee15f79c"}) {
            for (String broadcast : BROADCASTS) {
                filter.addAction("com.brameto.lagugeishaoffline." + name + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void audio595119ManagerRoundTrip() throws Exception {
        roundTrip(new Manager(Audio595119_PlaylistManager.class, "Audio595119",
                Audio595119_PlaylistManager::setCurrentPlaylist, Audio595119_PlaylistManager::getCurrentPlaylist,
                Audio595119_PlaylistManager::readStatus, Audio595119_PlaylistManager::createLoadIntent));
    }

    @Test
    public void audioplayer642ManagerRoundTrip() throws Exception {
        roundTrip(new Manager(Audioplayer_1593627642_37eda3f035_PlaylistManager.class, "Audioplayer_1593627642_37eda3f035",
                Audioplayer_1593627642_37eda3f035_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593627642_37eda3f035_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593627642_37eda3f035_PlaylistManager::readStatus,
                Audioplayer_1593627642_37eda3f035_PlaylistManager::createLoadIntent));
    }

    @Test
    public void audioplayer877ManagerRoundTrip() throws Exception {
        roundTrip(new Manager(Audioplayer_1593627877_4cee15f79c_PlaylistManager.class, "Audioplayer_1593627877_4cee15f79c",
                Audioplayer_1593627877_4cee15f79c_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593627877_4cee15f79c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1593627877_4cee15f79c_PlaylistManager::readStatus,
                Audioplayer_1593627877_4cee15f79c_PlaylistManager::createLoadIntent));
    }

    private void roundTrip(Manager m) throws Exception {
        manager = m;
        // Each manager saves under its own name, e.g. Audio595119_PlaylistManager.json.
        String file = m.type.getSimpleName() + ".json";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio595119/playlist_0";
        Playlist screenList = expander.build();
        // This empty list is the one the expansion fills; its id is checked on the broadcasts and
        // in the player.
        m.setCurrent.accept(screenList);

        // Before any save the file is missing, NOT_FOUND; an empty file name fails as
        // ERROR_LOADING.
        expect(handle("LOAD", file), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        expect(handle("LOAD", ""), "ERROR", PlaylistStatus.ERROR_LOADING);

        Intent expand = action("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio595119_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio595119_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio595119_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio595119_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The player waits for this list, and the manager hands it the expanded one.
        context.startService(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, screenList.id));
        // Expanding sends EXPANDED first, with the current list's id, then SAVED because of
        // SAVE_AFTER_EXPANDING; subList(1, 2) lets expect check the second.
        List<Intent> sent = handle(expand);
        assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(screenList.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        expect(sent.subList(1, 2), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The expanded list keeps the list's identity with three tracks, and is the very object
        // the waiting player took.
        Playlist expanded = m.current.get();
        assertTrue(expanded.isSamePlaylist(screenList));
        assertEquals(3, expanded.size());
        assertSame(expanded, host.service(AudioService.class).getPlaylist());

        // Index 2 is saved and, with the current list cleared, comes back in a distinct object
        // loaded as FRESH.
        expanded.setCurrentIndex(2);
        expect(handle("SAVE", file), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        m.setCurrent.accept(null);
        expect(handle("LOAD", file), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = m.current.get();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameTracks(expanded));
        assertEquals(2, loaded.getCurrentIndex());

        // A timestamp two days back makes a plain load report STALE, yet the createLoadIntent
        // intent still loads it as FRESH.
        ageFile(file, 2 * 86400000L);
        expect(handle("LOAD", file), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        expect(handle(m.loadIntent.apply(context, file)), "PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // CANCEL is only queued; handle's first run delivers it, and it then holds for both the
        // load and the expand, the latter naming the current list's id.
        context.startService(action("CANCEL", null));
        expect(handle("LOAD", file), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        List<Intent> cancelled = handle(expand);
        expect(cancelled, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(loaded.id, cancelled.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /**
     * The screen's own manager: a missing saved list makes the screen expand its arrays, and a
     * saved one replaces the screen's list when it is loaded.
     */
    @Test
    public void screenTakesTheListItsManagerLoadsOrExpands() {
        Audio595119 activity = Robolectric.buildActivity(Audio595119.class).setup().get();
        host.run();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        Playlist built = host.service(AudioService.class).getPlaylist();

        // With no saved file the load expands the arrays: a new object for the same list, handed
        // to the player and saved.
        activity.startService(Audio595119_PlaylistManager.createLoadIntent(activity, "Audio595119_playlist.json"));
        host.run();
        Playlist expanded = Audio595119_PlaylistManager.getCurrentPlaylist();
        assertNotSame(built, expanded);
        assertTrue(expanded.isSamePlaylist(built));
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio595119_PlaylistManager.readStatus(activity));

        expanded.setCurrentIndex(2);
        // Save and load are queued before one host.run, which takes started intents in order, so
        // the load reads back index 2.
        activity.startService(new Intent(Audio595119_PlaylistManager.ACTION_SAVE, null, activity, Audio595119_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio595119_playlist.json"));
        activity.startService(Audio595119_PlaylistManager.createLoadIntent(activity, "Audio595119_playlist.json"));
        host.run();
        Playlist loaded = Audio595119_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(2, loaded.getCurrentIndex());
        // The adapter now shows the loaded list itself, sharing its item objects.
        assertEquals(3, adapter.getItemCount());
        assertSame(loaded.getItem(0), adapter.getItem(0));
    }

    private Intent action(String action, String file) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type);
        // CANCEL passes null and gets no FILENAME; an empty string is still attached, which drives
        // the ERROR_LOADING case.
        return (file != null) ? intent.putExtra(EXTRA + "FILENAME", file) : intent;
    }

    private List<Intent> handle(String action, String file) {
        return handle(action(action, file));
    }

    /** Starts the service with the intent and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        // Running to rest first flushes intents queued earlier, such as PLAY or CANCEL, so their
        // broadcasts are cleared, not counted; a copy is returned because received is cleared next
        // call.
        host.run();
        received.clear();
        context.startService(intent);
        host.run();
        return new ArrayList<>(received);
    }

    /** The last broadcast is the given one, carrying the given status, which readStatus agrees with. */
    private void expect(List<Intent> sent, String broadcast, PlaylistStatus status) {
        // Only the last broadcast is checked; STATUS is compared only when present, while
        // readStatus must agree every time.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(manager.prefix + "broadcast." + broadcast, last.getAction());
        if (last.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status, manager.status.apply(context));
    }

    private void ageFile(String file, long ageMillis) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The saved file is read whole, its timestamp rewritten to now minus the age, and written
        // back over the original.
        try (InputStream in = context.openFileInput(file)) {
            in.transferTo(bytes);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
