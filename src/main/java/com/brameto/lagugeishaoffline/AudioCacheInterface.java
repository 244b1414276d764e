package com.brameto.lagugeishaoffline;

/**
 * What the screen may change in the records of the current audio cache.
 */
interface AudioCacheInterface {
    void setItemProgress(String uri, int progress);

    void setItemStatusWithProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String uri, CacheItem.CacheStatus status);
}
