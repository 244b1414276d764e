package com.brameto.lagugeishaoffline;

/**
 * Called on the main thread when a local track-info task ends. info is null when nothing could be
 * read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
