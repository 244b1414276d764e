package com.brameto.lagugeishaoffline;

/**
 * One record of the audio cache: where the download of a URI lives, whether it is stored and what
 * the player or the downloader is doing with it.
 */
class CacheItem {
    /** Stored by name in the cache files: the constants are a contract. */
    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** True once the file at path holds the whole download. */
    boolean saved;
    String path = "";
    /** Where the downloader writes before the file is moved to path; not stored in the file. */
    String tempPath = "";
    CacheStatus status = CacheStatus.NONE;
    /** The resume position in ms. */
    int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        saved = other.saved;
        path = other.path;
        tempPath = other.tempPath;
        status = other.status;
        progress = other.progress;
    }

    /** One shared record for a URI that is not in the cache; never change it. */
    static CacheItem empty() {
        return EMPTY;
    }
}
