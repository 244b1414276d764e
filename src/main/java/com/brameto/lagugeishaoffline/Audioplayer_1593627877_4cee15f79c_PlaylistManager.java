/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist and reports each outcome by local broadcast. LOAD
 * reads a file through Playlist.PlaylistLoader and accepts it only if it is recent enough. EXPAND
 * builds a new playlist from four string-array resources with Playlist.PlaylistExpander and can
 * save it afterwards. SAVE writes the current playlist. Each step records a PlaylistStatus in the
 * volatile field and in SharedPreferences, so other components can poll it through readStatus,
 * while a CANCEL intent is caught in onStartCommand on the main thread and the worker checks the
 * flags after its blocking work.
 */
package com.brameto.lagugeishaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593627877_4cee15f79c_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND reads it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the status last persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * send its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast names start with this prefix; extra keys use a shorter prefix without
     * the class segment.
     */
    public static String getActionPrefix() {
        return "com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.action.LOAD", null, context, Audioplayer_1593627877_4cee15f79c_PlaylistManager.class);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1593627877_4cee15f79c_PlaylistManager() {
        super("Audioplayer_1593627877_4cee15f79c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; the expander is cancelled in every state.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so pollers see activity at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME");
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Returns null for a missing, failed, cancelled or stale file, having already set
                // the matching status.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING through an ERROR broadcast rather than as
                // PLAYLIST_NOT_LOADED.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set by loadPlaylist, for example STALE when the file is older
                // than the allowed age, or NOT_FOUND.
                notLoadedIntent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            } else if ("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist a previous LOAD or setCurrentPlaylist left
                // here; with none, it falls through to ERROR_EXPANDING with no file name or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks is running.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata comes from the current playlist; only the tracks come from
                            // the four resource arrays.
                            this.expander.description = playlist.description;
                            this.expander.imageUri = playlist.imageUri;
                            this.expander.author = playlist.author;
                            this.expander.folder = playlist.folder;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander wins even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before receivers are told and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so its PLAYLIST_SAVED or
                        // ERROR broadcast follows as a separate event.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist checks the playlist and name itself and sets ERROR_SAVING if either
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so any component with a Context can poll without binding to the
     * service; with no stored value it answers UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND may end in a save, so both states count as a possible write in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the running load or expand instead of waiting behind it.
        if (intent != null && "com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again any loader or expander
            // still pending or running.
            stopSelf();
        }
        // CANCEL is still passed on to the queue, where onHandleIntent matches no branch and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Returns null when the file is missing, unreadable, cancelled or older than maxAgeMillis.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A failed load is ERROR_LOADING; onHandleIntent reports a cancelled one.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - this.loader.timestamp;
            // With the one-day default of 86,400,000 ms, a file stamped 2 hours ago (age
            // 7,200,000) is FRESH and one stamped 25 hours ago is STALE; a timestamp in the future
            // gives a negative age and is STALE unless maxAgeMillis is 0 or less.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist on the worker thread, before onHandleIntent
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused as the writer; onDestroy checks for SAVING and leaves it
        // running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every transition goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows this call.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set the status first, because its name is what tells receivers which operation
     * failed and why.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagugeishaoffline.Audioplayer_1593627877_4cee15f79c.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
