package com.brameto.lagugeishaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Clients bind for the getters and send the
 * actions below with startService. The playlist given to setPlaylist is the one kept current: its
 * index and player state follow the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PREFIX = "com.brameto.lagugeishaoffline.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_PREFIX = "com.brameto.lagugeishaoffline.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_PREFIX = "com.brameto.lagugeishaoffline.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The live instance, so that the static playlist callbacks can reach it. Set in onCreate and
     * cleared in onDestroy.
     */
    private static AudioService instance;

    /**
     * The index a START plays when auto-start is on, and a PLAY without a usable index.
     */
    public int startIndex;
    private boolean autoStart;
    // Read by the screen's cache sync task off the main thread.
    private volatile Playlist playlist;
    private volatile MediaPlayer player;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile PlayerState state = PlayerState.Stopped;
    /**
     * A PLAY for a list this service does not hold waits here until that list is loaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            if (autoStart && playlist != null) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                play(playlist.advance(Playlist.Advance.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another list asks that list's manager to load it and waits. A PLAY of the
     * loaded track resumes it when paused and leaves it alone when it plays. A negative index
     * means the list's current track, or startIndex when it has none.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // A later PLAY for the held list wins over one still waiting for its list.
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = (playlist.getCurrentIndex() >= 0) ? playlist.getCurrentIndex() : startIndex;
        }
        if (player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        play(index);
    }

    /**
     * Hands a loaded list to the waiting PLAY, on the main thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * The id survives expansion, so an expanded list serves a waiting PLAY as a loaded one does.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    service.pendingPlaylistId = null;
                    service.pendingIndex = -1;
                    service.setPlaylist(loaded);
                    service.play((index >= 0) ? index : service.startIndex);
                }
            }
        });
    }

    /**
     * Starts the track at index from the beginning. A bad index, a missing asset or a player that
     * refuses the source stops playback and reports an ERROR.
     */
    private void play(int index) {
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null || !item.isPlayable()) {
            currentItem = null;
            stopWithError(getString(R.string.audio_error_no_such_track, index + 1));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopWithError(getString(R.string.audio_error_playing, getTitle()));
            return;
        }
        localBroadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        sendNowPlayingText();
    }

    /**
     * The path of the cached copy of a remote file, or null when the audio cache holds none.
     * Live streams are never cached.
     */
    static String getCachedPath(AudioItem item) {
        if (item.source == AudioItem.Source.REMOTE) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
            if (cacheMap != null && cacheMap.isItemCached(item.url)) {
                return cacheMap.getItemPath(item.url);
            }
        }
        return null;
    }

    private void pause() {
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Stopped is sent before the error, so the screen's Stopped handling does not blank the
     * message.
     */
    private void stopWithError(String message) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The next track comes from the list's play order and repeat mode. At the end of the list
     * with repeat off, the last track stays current and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int next = (playlist != null) ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            stopWithError(getString(R.string.audio_error_playing, getTitle()));
        }
        return true;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the track comes from a network URL rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /**
     * The position in ms, or -1 before the track is prepared.
     */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The duration in ms, or -1 before the track is prepared.
     */
    public int getDuration() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The current track's title, its URL when it has none, or the no_track text.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
