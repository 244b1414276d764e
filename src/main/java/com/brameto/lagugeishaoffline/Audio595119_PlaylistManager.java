/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and applies an age limit, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. Loaded
 * or expanded results go into the static currentPlaylist, which EXPAND and SAVE read, so a load or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand, which flags the cancel
 * and marks the running loader or expander cancelled.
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

public class Audio595119_PlaylistManager extends IntentService {

    public Audio595119_PlaylistManager() {
        super("Audio595119_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. An intent sent without the age extra
     * gets the one-day default in onHandleIntent instead of the 0 set here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio595119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, load failure, a stale file, a missing file
     * or an I/O error. Each non-cancel null case leaves its own status, which onHandleIntent
     * copies into BROADCAST_NOT_LOADED. The loader is stored in the field so onStartCommand and
     * onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel the status is left at LOADING; onHandleIntent then replaces it with
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.timestamp;
            // Example: with the one-day default of 86,400,000 ms and a timestamp two hours old,
            // age is 7,200,000 and the file is FRESH. A timestamp later than now gives a negative
            // age, which counts as STALE unless the check is disabled with 0.
            if (maxAgeMillisecs <= 0 ||
                    (age >= 0 && age <= maxAgeMillisecs)) {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and sends
                // BROADCAST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass and would otherwise never reach NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status name that putStatus stored in the same preferences file. It yields UNKNOWN
     * when nothing has been written yet. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_NAME)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns the preferences file name followed by a dot, which is also the leading part of every
     * ACTION_ and BROADCAST_ constant. The EXTRA_ keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will work on without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist val) {
        currentPlaylist = val;
    }

    /**
     * A null playlist, null filename or empty filename ends in ERROR_SAVING and an error
     * broadcast. The filename is carried in that broadcast only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves this loader running instead of
        // cancelling a half-written save.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, so a later cancel targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step. broadcastError and onDestroy read the field,
     * while the static readers read the preferences.
     */
    private void setStatus(PlaylistStatus status_val) {
        status = status_val;
        putStatus(STATUS_NAME, status_val);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status. They therefore answer from any component,
     * whether or not an instance of this service exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A running load is cancelled by writing its state
        // directly, while the expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND
        // and SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist result = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Checked after the load returns. A cancel that arrived meanwhile discards
                    // even a successful result, and currentPlaylist stays unchanged.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers the stale, missing and error cases; the EXTRA_STATUS in
                    // the broadcast tells receivers which one occurred.
                    if (result != null) {
                        Intent res_intent = new Intent();
                        res_intent.setAction(BROADCAST_LOADED);
                        res_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = result;
                        res_intent.putExtra(EXTRA_FILENAME, filename);
                        res_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(res_intent);
                    } else {
                        Intent res_intent = new Intent();
                        res_intent.setAction(BROADCAST_NOT_LOADED);
                        res_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        res_intent.putExtra(EXTRA_STATUS, status.name());
                        res_intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(res_intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expanded_playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original_playlist = currentPlaylist;
                // EXPAND needs a playlist from an earlier load or setCurrentPlaylist; without one
                // it fails at once.
                if (original_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String last_playlist_id = original_playlist.id;
                // Resource ids default to 0, which is not a valid resource, so getStringArray
                // would throw Resources.NotFoundException. Callers must therefore pass all four
                // ids.
                final int files_arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_arrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_arrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_arrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires both the flag and a filename other than "". A missing (null)
                // filename passes the first test, and savePlaylist then reports it as
                // ERROR_SAVING.
                final boolean save_after_expanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original_playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] track_types = null;
                        // The expander takes over the id, title, description, position, index and
                        // shuffle mode of the current playlist, so the expanded playlist keeps its
                        // identity and playback place. It is stored in the field so onStartCommand
                        // and onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.title);
                        files = res.getStringArray(files_arrayResId);
                        titles = res.getStringArray(titles_arrayResId);
                        descriptions = res.getStringArray(descriptions_arrayResId);
                        track_types = res.getStringArray(track_types_arrayResId);
                        expander.description = original_playlist.description;
                        expander.currentPosition = original_playlist.currentPosition;
                        expander.currentIndex = original_playlist.currentIndex;
                        expander.shuffleMode = original_playlist.shuffleMode;
                        expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
                // A cancel during building takes priority over any result, even a built one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, last_playlist_id);
                } else if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced and BROADCAST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    Intent res_intent = new Intent();
                    res_intent.setAction(BROADCAST_EXPANDED);
                    res_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded_playlist;
                    res_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    localBroadcastManager.sendBroadcast(res_intent);
                    // The save runs only after the expanded broadcast, so receivers see
                    // BROADCAST_EXPANDED first and then BROADCAST_SAVED or BROADCAST_ERROR.
                    if (save_after_expanding) {
                        savePlaylist(expanded_playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, last_playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or moves the status to ERROR_SAVING when no
                // current playlist exists.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The CANCEL intent is still passed to super and
        // queued, which is why onHandleIntent has an empty branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBroadcastManager localBroadcastManager;

    public static final String ACTION_LOAD = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.CANCEL";

    /**
     * Broadcast intents
     */
    public static final String BROADCAST_LOADED = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_NOT_LOADED = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_EXPANDED = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_SAVED = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.ERROR";

    /**
     * Parameters for Intents
     */
    // Used for ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and the broadcasts
    public static final String EXTRA_FILENAME = "com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME";

    // Used for ACTION_LOAD
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.lagugeishaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Used in BROADCAST_LOADED, BROADCAST_EXPANDED and BROADCAST_ERROR
    public static final String EXTRA_PLAYLIST_ID = "com.brameto.lagugeishaoffline.PlaylistManager.extra.PLAYLIST_ID";

    // Used in BROADCAST_ERROR and BROADCAST_NOT_LOADED
    public static final String EXTRA_STATUS = "com.brameto.lagugeishaoffline.PlaylistManager.extra.STATUS";

    // Used with ACTION_EXPAND
    public static final String EXTRA_FILES_RES_ID = "com.brameto.lagugeishaoffline.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.brameto.lagugeishaoffline.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.lagugeishaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.lagugeishaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagugeishaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which putStatus and readStatus keep the status name in the preferences file.
     */
    public static final String STATUS_NAME = "STATUS";

    /**
     * volatile because the worker thread writes it, while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
}
