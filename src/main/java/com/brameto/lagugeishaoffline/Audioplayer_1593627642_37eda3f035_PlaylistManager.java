/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist and a PlaylistLoader, expanding builds a new playlist
 * from four string-array resources with a PlaylistExpander, and saving goes through savePlaylist.
 * Every step records a PlaylistStatus with setStatus, which also persists it, so the static
 * readStatus helpers can query progress from other components. The static currentPlaylist is the
 * shared state: load and expand broadcasts replace it, and expand and save read it.
 */
package com.brameto.lagugeishaoffline;

import static com.brameto.lagugeishaoffline.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brameto.lagugeishaoffline.Playlist.PlaylistExpander;
import com.brameto.lagugeishaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593627642_37eda3f035_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and kept after the service stops. It is replaced by
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and read by the
     * expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last value given to setStatus, and the value sent as EXTRA_STATUS in broadcasts. It is
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save. onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private
    volatile
    PlaylistLoader loader;

    /**
     * Created anew for each expand request that gets resources, and cancelled from the main thread
     * by a cancel intent or onDestroy.
     */
    private
    volatile
    PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared in this instance, so any load or expand this
     * instance handles afterwards reports a cancelled status.
     */
    private
    volatile
    boolean cancelled = false;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Action and broadcast names start with PREFIX, while extra keys use the shorter EXTRA_PREFIX.
     * Receivers must match these exact strings, and getPrefix exposes PREFIX to them.
     */
    private static final String PREFIX = "com.brameto.lagugeishaoffline.Audioplayer_1593627642_37eda3f035.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.brameto.lagugeishaoffline.PlaylistManager.";

    /**
     * Private preferences file that holds only the PREFS_STATUS key, written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.brameto.lagugeishaoffline.Audioplayer_1593627642_37eda3f035.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public Audioplayer_1593627642_37eda3f035_PlaylistManager() {
        super("Audioplayer_1593627642_37eda3f035_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, so loads started this way always skip
     * the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1593627642_37eda3f035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles various types of intents received by this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. Any value of 0 or less turns the age check off.
            long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename skips loading and goes straight to ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist result = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel wins over any result or status that
                // loadPlaylist produced. A cancelled expander left from an earlier expand also
                // counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means stale, not found, an I/O error, or a failed loader. The
                // broadcast carries the status loadPlaylist left.
                if (result != null) {
                    broadcastPlaylistLoaded(result, filename);
                    return;
                }
                broadcastPlaylistNotLoaded(filename);
                return;
            }
            setStatus(ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // A local reference lets the request work on one playlist even if currentPlaylist is
            // replaced while it runs.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four IDs default to 0, which is never a valid resource ID, so callers must
                // supply each one for getStringArray to find its array.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false.
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // If getResources returns null, newPlaylist stays null and the request ends
                    // with ERROR_EXPANDING.
                    Resources res = this.getResources();
                    if (res != null) {
                        expander =
                                new PlaylistExpander(playlist.id, playlist.title);
                        String[] filenames =
                                res.getStringArray(filesResID);
                        String[] titles =
                                res.getStringArray(titlesResID);
                        String[] descriptions =
                                res.getStringArray(descriptionsResID);
                        String[] trackTypes =
                                res.getStringArray(trackTypesResID);
                        // Copies the current playlist's metadata, so the built playlist keeps it
                        // alongside the added tracks.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.imageUri = playlist.imageUri;
                        newPlaylist =
                                expander.addTracks(filenames, titles, descriptions,
                                        trackTypes).build();
                    }
                }
                // Catches a cancel that arrived from onStartCommand while the tracks were being
                // added or built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // AudioService gets the new playlist, and the broadcast makes it current. A save
                    // that follows overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. A null currentPlaylist or a missing filename
            // ends in ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough, and sets the matching status on each path. With maxAge of one day (86,400,000
     * ms) and a saved timestamp 90,000,000 ms before the load started, age is 90,000,000, which is
     * more than maxAge, so the status becomes STALE and null is returned. A negative age, from a
     * timestamp in the future, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new PlaylistLoader();
        try {
            // Taken before load, so the time spent loading does not count toward the age.
            long timeStamp = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that was cancelled without failing sets no status here and leaves LOADING.
            // The caller's cancel check then sets CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = timeStamp - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(STALE);
                    return result;
                }
                result = loader.createPlaylist(this);
                setStatus(FRESH);
                // AudioService receives the playlist before the loaded broadcast makes it current.
                AudioService.onPlaylistLoaded(result);
            } else if (loader.hasFailed()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // Replaces the shared loader with one that wraps the playlist. onDestroy leaves it
        // uncancelled while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call elsewhere sees the new value
     * as soon as setStatus returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted status in step. Every status change in this
     * class goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it returns the last status
     * any instance stored, even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusText =
                    prefs.getString(
                            PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    private void broadcastPlaylistLoaded(Playlist result, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist see the
        // loaded playlist.
        currentPlaylist = result;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, so receivers can tell a stale copy from a missing
        // file or a read error.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist ID are added only when known. Load errors pass a filename, and
        // expand errors pass an ID or nothing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the expanded playlist current before receivers are notified.
        currentPlaylist = newPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending load or expansion is
        // cancelled when the service is torn down.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Like the helpers below, this reads the persisted status rather than the field, so it works
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }
}
