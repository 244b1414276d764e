package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order and the modes that move through
 * it. Indexes are row indexes; the play order only decides which row comes next.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is the user's next, AUTOMATIC the end of a track.
     */
    public enum Advance {MANUAL, AUTOMATIC}

    /**
     * The track type of an RSS feed that the expander turns into remote tracks.
     */
    static final String TYPE_PODCAST = "podcast";

    private static final Random random = new Random();

    /**
     * Survives expansion and saving; isSamePlaylist compares it.
     */
    final String id;
    String title;
    String description;
    String folder = "";
    String author;
    String category;
    String imageUri;
    int currentIndex = -1;
    int currentPosition;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Row indexes in shuffled play order, made by shuffle().
     */
    private int[] shuffleOrder;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Hook called before playlists are compared; a playlist needs no preparing, so it does
     * nothing.
     */
    static void prepare() {
    }

    /**
     * True when an entry of the resource arrays is a podcast feed with a URL.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * A bad index makes no track current.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.isPlayable();
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order; the rows stay where they are.
     */
    void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its row, or -1 when a finished track was
     * the last one and nothing repeats.
     */
    int advance(Advance how) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next = playPosition(currentIndex) + 1;
        if (next >= count) {
            if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        currentIndex = rowAt(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last, and returns its row.
     */
    int previous() {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int position = playPosition(currentIndex) - 1;
        currentIndex = rowAt(position < 0 ? count - 1 : position);
        return currentIndex;
    }

    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Object other) {
        return this == other;
    }

    private int[] shuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int rowAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder()[position] : position;
    }

    /**
     * -1 for a row that is not in the list.
     */
    private int playPosition(int row) {
        if (!isValidIndex(row)) {
            return -1;
        } else if (shuffleMode != ShuffleMode.SHUFFLE) {
            return row;
        }
        int[] order = shuffleOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. The state
     * may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in ms.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it is
         * not a playlist. Returns without reading when cancelled.
         */
        void load(Context context, String filename) throws IOException {
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
                result.description = json.optString("description", null);
                result.folder = json.optString("folder", "");
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.imageUri = json.optString("imageUri", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentPosition = json.optInt("currentPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = result;
                moveTo(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load, or the one given to be saved.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist stamped with the current time; a cancelled save throws.
         */
        void save(Context context, String filename) throws IOException {
            if (!moveTo(LoadState.RUNNING)) {
                throw new IOException("Save cancelled: " + filename);
            }
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("imageUri", playlist.imageUri);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private synchronized boolean moveTo(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * podcast entry is replaced by the items of its RSS feed, fetched over HTTP; cancel() may be
     * called from another thread while build() runs.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        String name;
        String owner;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        int currentPosition;
        int currentIndex = -1;
        String author;
        String category;
        String imageUri;
        String folder = "";

        /**
         * Null when the id is made from owner and name.
         */
        private final String id;
        private final String title;
        private final List<String[]> entries = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * Keeps the id of an existing playlist, so the expanded list is the same playlist.
         */
        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The id is made from owner (by default the context's class) and name.
         */
        PlaylistExpander(Context context) {
            this.id = null;
            this.title = null;
            this.owner = context.getClass().getName();
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Stops build(), closing a feed download in progress.
         */
        void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoadState.CANCELLED;
            }
            HttpURLConnection current = connection;
            if (current != null) {
                // Off the caller's thread: closing can wait for a read in progress.
                new Thread(current::disconnect).start();
            }
        }

        /**
         * Returns null when cancelled or when a feed cannot be read.
         */
        Playlist build() {
            if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
                return null;
            }
            Playlist playlist = new Playlist((id != null) ? id : owner + "/" + name,
                    (title != null) ? title : name);
            playlist.description = description;
            playlist.folder = folder;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUri = imageUri;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentPosition = currentPosition;
            for (String[] entry : entries) {
                if (TYPE_PODCAST.equals(entry[3])) {
                    try {
                        readFeed(entry[0], playlist.items);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // A cancel that disconnects mid-request can surface as a RuntimeException.
                        moveTo(PlaylistLoader.LoadState.FAILED);
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.sourceOf(entry[3])));
                }
                if (isCancelled()) {
                    return null;
                }
            }
            playlist.setCurrentIndex(currentIndex);
            return moveTo(PlaylistLoader.LoadState.DONE) ? playlist : null;
        }

        /**
         * Adds each RSS item with an enclosure as a remote track.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                if (isCancelled() || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Cannot read feed " + feedUrl);
                }
                try (InputStream in = conn.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem item = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                            } else if (item != null && "enclosure".equals(tag)) {
                                item.url = parser.getAttributeValue(null, "url");
                            } else if (item != null && "title".equals(tag)) {
                                item.title = parser.nextText();
                            } else if (item != null && "description".equals(tag)) {
                                item.description = parser.nextText();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            if (item != null && item.isPlayable()) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : null;
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
