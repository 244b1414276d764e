package com.brameto.lagugeishaoffline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one audio cache file, keyed by the remote URI. Every method may be called from any
 * thread; listeners are called outside the lock. The downloaded files live in getDirectory().
 * At most size records are kept: adding one more drops the oldest and deletes its file.
 */
class AudioCacheMap {
    interface CacheListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    volatile StatusListener cacheStatusListener;
    volatile CacheListener cacheMapListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, CacheListener listener) {
        this.size = size;
        cacheMapListener = listener;
    }

    /**
     * Copies in every record of other. A record of other replaces this map's one, except that a
     * stored download is not replaced by a record that is not stored.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                        new CacheItem(entry.getValue())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.saved || entry.getValue().saved) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the record, or CacheItem.empty() when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        update(key, null, null, -1, status, null);
    }

    void setStatusWithProgress(String key, int progress, CacheItem.CacheStatus status) {
        update(key, null, null, progress, status, null);
    }

    void setProgress(String key, int progress) {
        update(key, null, null, progress, null, null);
    }

    void setSaved(String key, boolean saved) {
        update(key, saved, null, -1, null, null);
    }

    /** Marks a finished download stored at path. */
    void setDownloaded(String key, String path) {
        update(key, true, path, -1, CacheItem.CacheStatus.DOWNLOADED, null);
    }

    void setTempPath(String key, String tempPath) {
        update(key, null, null, -1, null, tempPath);
    }

    /** True when the record is stored and its file is still there. */
    boolean isItemCached(String key) {
        CacheItem item = getItem(key);
        return item.saved && item.path.length() > 0 && new File(item.path).exists();
    }

    /** The record's path; for a URI without a record, the path its download would get. */
    synchronized String getItemPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        return pathFor(key);
    }

    String generateTempPath(String key) {
        return toTempPath(getItemPath(key));
    }

    /** Where a download to path is written until it is complete. */
    static String toTempPath(String path) {
        return path + ".part";
    }

    synchronized String getItemTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** The folder of the downloads, "" before NetworkUtils has a Context. */
    String getDirectory() {
        Context context = NetworkUtils.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The file name keeps the URI's last segment and is made unique by the URI's hash. */
    private String pathFor(String key) {
        String directory = getDirectory();
        if (key == null || directory.length() == 0) {
            return "";
        }
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return directory + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** Creates the record if needed, applies the non-null values and tells the listeners. */
    private void update(String key, Boolean saved, String path, int progress,
                        CacheItem.CacheStatus status, String tempPath) {
        if (key == null) {
            return;
        }
        boolean changed = false;
        CacheItem.CacheStatus newStatus;
        CacheItem evicted = null;
        String evictedKey = null;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                item.path = pathFor(key);
                items.put(key, item);
                changed = true;
                if (size > 0 && items.size() > size) {
                    Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                    Map.Entry<String, CacheItem> entry = eldest.next();
                    evictedKey = entry.getKey();
                    evicted = entry.getValue();
                    eldest.remove();
                }
            }
            if (saved != null && item.saved != saved) {
                item.saved = saved;
                changed = true;
            }
            if (path != null && !path.equals(item.path)) {
                item.path = path;
                changed = true;
            }
            if (progress >= 0 && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
            if (tempPath != null) {
                item.tempPath = tempPath;
            }
            newStatus = item.status;
        }
        if (evicted != null && evicted.saved && evicted.path.length() > 0) {
            final String deletedKey = evictedKey;
            final String deletedPath = evicted.path;
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    CacheListener listener = cacheMapListener;
                    if (listener != null) {
                        listener.onDeleteResult(deletedKey, deletedPath, success);
                    }
                }
            }).execute(deletedPath);
        }
        StatusListener listener = cacheStatusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
    }

    /** Writes every record but the temp paths. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.saved);
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote. A download cut off by the end of the app is queued again. */
    static AudioCacheMap readFrom(DataInputStream in, int size) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.saved = in.readBoolean();
            item.path = in.readUTF();
            String status = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.CacheStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheStatus.NONE;
            }
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            map.items.put(key, item);
        }
        return map;
    }
}
