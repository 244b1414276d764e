package com.brameto.lagugeishaoffline;

/**
 * Told of every change to a record of an AudioCacheMap. It may be called on any thread.
 */
interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
